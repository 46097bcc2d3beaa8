/*
 * Stores one string value under a caller-chosen long key, which also serves as the database id
 * instead of an auto-assigned one.
 */
package com.pelvalin.widget.storage;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

@Entity
public class Attributes {

    @Id(assignable = true)
    public long key;

    public String value;

    public Attributes (long key) {
        this.key = key;
    }

    public Attributes (long key, String value){
        this.key = key;
        this.value = value;
    }
}
