/*
 * Mutable value object passed between the sync steps. The raw contact id, names, source type and
 * linked raw contact id can change after construction, while the profile id and photo fields stay
 * fixed.
 */
package model;

/**
 * One profile as the sync sees it: the raw contact that holds it, the profile's ids and names, and
 * the photo state that the raw contact's sync columns keep.
 */
public class ContactRecord {

    public enum SourceType {
        /**
         * The constant's name() is what RawContactWriter.addProfile stores in DATA2.
         */
        Facebook,
        Instagram
    }

    private long rawContactId;
    private final String profileId;
    private final String photoSourceId;
    private String displayName;
    private String givenName;
    private final String photoUrl;
    private final long lastModified;
    private final long photoTimestamp;
    private SourceType sourceType;
    /**
     * The constructor does not set this, so it is 0 until setLinkedRawContactId is called.
     */
    private long linkedRawContactId;

    public ContactRecord(long rawContactId, String profileId, String photoSourceId, String displayName, String givenName, String photoUrl, long lastModified, long photoTimestamp, SourceType sourceType) {
        this.rawContactId = rawContactId;
        this.profileId = profileId;
        this.photoSourceId = photoSourceId;
        this.displayName = displayName;
        this.givenName = givenName;
        this.photoUrl = photoUrl;
        this.lastModified = lastModified;
        this.photoTimestamp = photoTimestamp;
        this.sourceType = sourceType;
    }

    public long getRawContactId() {
        return rawContactId;
    }

    public void setRawContactId(long rawContactId) {
        this.rawContactId = rawContactId;
    }

    public String getProfileId() {
        return profileId;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The name setters let a stored record take the names that were found for the same profile.
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getGivenName() {
        return givenName;
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public SourceType getSourceType() {
        return sourceType;
    }

    public void setSourceType(SourceType sourceType) {
        this.sourceType = sourceType;
    }

    public long getPhotoTimestamp() {
        return photoTimestamp;
    }

    public long getLinkedRawContactId() {
        return linkedRawContactId;
    }

    public void setLinkedRawContactId(long linkedRawContactId) {
        this.linkedRawContactId = linkedRawContactId;
    }
}
