/*
 * Builds the store configuration for the four entity types: getModel describes each entity's
 * properties and relations with small numeric ids paired with long uids and serializes them to
 * bytes, and builder pairs that model with the entity info singletons. The ids here must match
 * those in the EntityInfo classes, such as entity id 2 and property ids 1 to 9 for
 * WidgetDescription, and relation ids 1 and 2 used by its RelationInfo fields.
 */
package com.pelvalin.widget.storage;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

public class MyObjectBox {
	/**
	 * Returns the builder without building it, so callers can add options first; each of the four
	 * entities registered here also appears in the model below.
	 */
	public static BoxStoreBuilder builder() {
		BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
		builder.entity(Attributes_.__INSTANCE);
		builder.entity(WidgetDescription_.__INSTANCE);
		builder.entity(WidgetFeature_.__INSTANCE);
		builder.entity(WidgetID_.__INSTANCE);
		return builder;
	}

	private static byte[] getModel() {
		ModelBuilder modelBuilder = new ModelBuilder();
		// The last-id entries record the highest ids in use with their uids; the entity pair
		// repeats WidgetID's id and uid, and the relation pair repeats the "attributes" relation.
		modelBuilder.lastEntityId(4, 3953762649506479290L);
		modelBuilder.lastIndexId(0, 0L);
		modelBuilder.lastRelationId(3, 6440887240946280256L);

		ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Attributes");
		// lastPropertyId repeats the id and uid of "value", this entity's highest property; each
		// entity below follows the same pattern.
		entityBuilder.id(1, 7885308145888797315L).lastPropertyId(2, 4868402788500827804L);
		entityBuilder.property("key", 6).id(1, 6397582442482326977L).flags(129);
		entityBuilder.property("value", 9).id(2, 4868402788500827804L);
		entityBuilder.entityDone();

		entityBuilder = modelBuilder.entity("WidgetDescription");
		entityBuilder.id(2, 6912038795171307589L).lastPropertyId(9, 5652684278665773807L);
		entityBuilder.flags(1);
		entityBuilder.property("id", 6).id(1, 3353413661868085606L).flags(1);
		entityBuilder.property("creationTime", 6).id(2, 8331602262266295143L).flags(4);
		entityBuilder.property("descriptionID", 5).id(3, 7303308912981622516L).flags(4);
		entityBuilder.property("editable", 1).id(4, 7234644600492336044L).flags(4);
		entityBuilder.property("iconByteArray", 23).id(5, 683347774462709366L);
		entityBuilder.property("iconPath", 9).id(6, 1537755706800773981L);
		entityBuilder.property("title", 9).id(7, 7678323294758287592L);
		entityBuilder.property("uniqueID", 6).id(8, 1206299226715585664L).flags(4);
		entityBuilder.property("username", 9).id(9, 5652684278665773807L);
		// Relation arguments are the name, relation id and uid, then the target entity's id and
		// uid: here WidgetFeature, entity 3.
		entityBuilder.relation("features", 1, 3034003646382405782L, 3, 2931158570447137486L);
		entityBuilder.relation("widgetIds", 2, 5117030685198505170L, 4, 3953762649506479290L);
		entityBuilder.entityDone();

		entityBuilder = modelBuilder.entity("WidgetFeature");
		entityBuilder.id(3, 2931158570447137486L).lastPropertyId(18, 3646563349334183904L);
		entityBuilder.flags(1);
		entityBuilder.property("id", 6).id(1, 1839513698651896270L).flags(1);
		entityBuilder.property("alertMessage", 9).id(2, 569808913052868191L);
		entityBuilder.property("alertShowing", 1).id(3, 6580315290655597305L).flags(4);
		entityBuilder.property("audioJid", 9).id(4, 6410557641650162771L);
		entityBuilder.property("feature", 9).id(5, 1528082514418128231L);
		entityBuilder.property("featureOrder", 5).id(6, 3876940442911995893L).flags(4);
		entityBuilder.property("isFailed", 1).id(7, 8317025146970768953L).flags(4);
		entityBuilder.property("jid", 9).id(8, 7195304988763797687L);
		entityBuilder.property("label", 9).id(9, 8344201886940025761L);
		entityBuilder.property("lastUpdateTime", 9).id(10, 2998462156218456182L);
		entityBuilder.property("layoutIndex", 5).id(11, 2334346226489869071L).flags(4);
		entityBuilder.property("layoutType", 9).id(12, 7599994733090600749L);
		entityBuilder.property("namespace", 9).id(13, 8685054818324207650L);
		entityBuilder.property("order", 5).id(14, 1285498556782445919L).flags(4);
		entityBuilder.property("state", 9).id(15, 2148557864207457186L);
		entityBuilder.property("temporaryValue", 9).id(16, 9153367168578486125L);
		entityBuilder.property("videoJid", 9).id(17, 4965327226995771794L);
		entityBuilder.property("widgetTitle", 9).id(18, 3646563349334183904L);
		// Links each WidgetFeature to many Attributes, entity 1, through relation id 3.
		entityBuilder.relation("attributes", 3, 6440887240946280256L, 1, 7885308145888797315L);
		entityBuilder.entityDone();

		entityBuilder = modelBuilder.entity("WidgetID");
		entityBuilder.id(4, 3953762649506479290L).lastPropertyId(2, 38265423452822163L);
		entityBuilder.flags(1);
		entityBuilder.property("id", 6).id(1, 8367098336843745460L).flags(1);
		entityBuilder.property("widgetId", 5).id(2, 38265423452822163L).flags(4);
		entityBuilder.entityDone();

		return modelBuilder.build();
	}
}
