package com.lifeternet.profilephotosync;

import android.app.Application;

import mirira.ContactPhotoSync;

public class ProfilePhotoSync extends Application {

    /**
     * Null until the platform has run onCreate, so code that runs before the application exists
     * gets null from getInstance.
     */
    private static ProfilePhotoSync instance;

    public static ProfilePhotoSync getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set on every create, so getInstance returns the running application.
        instance = this;
    }

    /**
     * The size of the photos that the sync fetches: the contacts' display photo limit.
     */
    public int getPhotoSize() {
        return ContactPhotoSync.getMaxDisplayPhotoDimension(getContentResolver());
    }

    /**
     * The smaller size of unforced Facebook syncs: the contacts' thumbnail limit.
     */
    public int getFacebookPhotoSize() {
        return ContactPhotoSync.getMaxThumbnailDimension(getContentResolver());
    }
}
