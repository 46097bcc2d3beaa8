/*
 * Holds one extractor task record: an optional id, begin and end times, a quality, camera and
 * microphone jids, a file name, progress, status and display fields. The JSON constructor fills
 * only the keys that are present and non-null, turning strings into Date values and into the
 * Quality and Status enums. toJson writes the same keys back and skips null fields. Each instance
 * owns two UTC SimpleDateFormat objects: one reads timestamps without fractional seconds, the
 * other writes them with milliseconds. copy overwrites the record fields in place from another
 * task, and adapterPosition is a separate value that neither JSON method touches.
 */
package com.pelvalin.integratech.rest;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtractorTask {

    /**
     * Not read from or written to JSON and not changed by copy; only its setter sets it.
     */
    private int adapterPosition;
    private Date begin;
    private String cameraJid;
    private String displayName;
    private Date end;
    private String fileName;
    /**
     * Integer rather than int, so an absent id stays null and toJson can leave it out.
     */
    private Integer id;
    private String label;
    private String microphoneJid;
    private int progress;
    private Quality quality;
    private String size;
    private Status status;
    /**
     * Both formats need their UTC time zone, which is set only in the no-argument constructor.
     * Both constructors pass through it.
     */
    private final DateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    private final DateFormat outputDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    public enum Quality {
        HIGH("high"), LOW("low");

        private final String quality;

        Quality(String quality) {
            this.quality = quality;
        }

        /**
         * Any string other than "high", including unknown ones, maps to LOW.
         */
        public static Quality getQuality(String quality) {
            switch (quality) {
                case "high":
                    return HIGH;
                case "low":
                default:
                    return LOW;
            }
        }
    }

    public enum Status {
        QUEUED("queued"), RUNNING("running"), FAILED("failed"), COMPLETED("completed");

        private final String status;

        Status(String status) {
            this.status = status;
        }

        /**
         * Returns null for an unrecognised string. That leaves status null, and toJson then omits
         * the key.
         */
        public static Status getStatus(String status) {
            switch (status) {
                case "completed":
                    return COMPLETED;
                case "failed":
                    return FAILED;
                case "queued":
                    return QUEUED;
                case "running":
                    return RUNNING;
            }
            return null;
        }
    }

    public ExtractorTask() {
        outputDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        inputDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        quality = Quality.LOW;
    }

    public ExtractorTask(JSONObject task) throws JSONException {
        // Runs first, so the date formats are already in UTC before parsing and quality starts as
        // LOW when the key is absent.
        this();
        if (!task.isNull("id")) {
            id = task.getInt("id");
        }
        if (!task.isNull("begin")) {
            try {
                begin = getDateFromString(task.getString("begin"));
            } catch (ParseException e) {
                // Rethrown as JSONException, so a malformed timestamp fails the whole parse in the
                // same way as any other bad field.
                throw new JSONException("Unable to parse begin timestamp.");
            }
        }
        if (!task.isNull("end")) {
            try {
                end = getDateFromString(task.getString("end"));
            } catch (ParseException e) {
                throw new JSONException("Unable to parse end timestamp.");
            }
        }
        if (!task.isNull("quality")) {
            quality = Quality.getQuality(task.getString("quality"));
        }
        if (!task.isNull("cameraJid")) {
            cameraJid = task.getString("cameraJid");
        }
        if (!task.isNull("microphoneJid")) {
            microphoneJid = task.getString("microphoneJid");
        }
        if (!task.isNull("filename")) {
            fileName = task.getString("filename");
        }
        if (!task.isNull("progress")) {
            progress = task.getInt("progress");
        }
        if (!task.isNull("status")) {
            status = Status.getStatus(task.getString("status"));
        }
        if (!task.isNull("displayName")) {
            displayName = task.getString("displayName");
        }
        if (!task.isNull("label")) {
            label = task.getString("label");
        }
        if (!task.isNull("size")) {
            size = task.getString("size");
        }
    }

    /**
     * Copies every JSON-backed field from newTask and shares its Date objects. It leaves this
     * instance's adapterPosition and date formats unchanged.
     */
    public void copy(ExtractorTask newTask) {
        this.begin = newTask.begin;
        this.cameraJid = newTask.cameraJid;
        this.displayName = newTask.displayName;
        this.end = newTask.end;
        this.fileName = newTask.fileName;
        this.id = newTask.id;
        this.label = newTask.label;
        this.microphoneJid = newTask.microphoneJid;
        this.progress = newTask.progress;
        this.quality = newTask.quality;
        this.size = newTask.size;
        this.status = newTask.status;
    }

    public int getAdapterPosition() {
        return adapterPosition;
    }

    public Date getBegin() {
        return begin;
    }

    public String getCameraJid() {
        return cameraJid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Date getEnd() {
        return end;
    }

    public String getFileName() {
        return fileName;
    }

    public Integer getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getMicrophoneJid() {
        return microphoneJid;
    }

    public int getProgress() {
        return progress;
    }

    public Quality getQuality() {
        return quality;
    }

    public String getSize() {
        return size;
    }

    public Status getStatus() {
        return status;
    }

    public void setAdapterPosition(int adapterPosition) {
        this.adapterPosition = adapterPosition;
    }

    public void setBegin(Date begin) {
        this.begin = begin;
    }

    public void setCameraJid(String cameraJid) {
        this.cameraJid = cameraJid;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setMicrophoneJid(String microphoneJid) {
        this.microphoneJid = microphoneJid;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setQuality(Quality quality) {
        this.quality = quality;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();

        if (id != null) {
            json.put("id", id);
        }
        if (begin != null) {
            json.put("begin", outputDateFormat.format(begin));
        }
        if (end != null) {
            json.put("end", outputDateFormat.format(end));
        }
        if (quality != null) {
            // Writes the lower-case string held by the enum, the same form that getQuality
            // accepts.
            json.put("quality", quality.quality);
        }
        if (cameraJid != null) {
            json.put("cameraJid", cameraJid);
        }
        if (microphoneJid != null) {
            json.put("microphoneJid", microphoneJid);
        }
        if (fileName != null) {
            json.put("filename", fileName);
        }

        // Progress is always written, as 0 when it was never set, because an int field cannot be
        // absent.
        json.put("progress", progress);

        if (status != null) {
            json.put("status", status.status);
        }
        if (displayName != null) {
            json.put("displayName", displayName);
        }
        if (label != null) {
            json.put("label", label);
        }
        if (size != null) {
            json.put("size", size);
        }

        return json.toString();
    }

    private Date getDateFromString(String date) throws ParseException {
        // Removes a fractional-seconds part that comes right before Z, because the input format
        // has no milliseconds: "12:30:45.250Z" becomes "12:30:45Z". The fraction is lost, so
        // toJson later writes that time with .000.
        return inputDateFormat.parse(date.replaceAll("(\\.[0-9]*)(?=Z)", ""));
    }

}
