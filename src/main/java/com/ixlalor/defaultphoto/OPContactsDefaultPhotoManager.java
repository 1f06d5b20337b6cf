/*
 * Draws default contact photos: each request's name data, colour key and shape go into a new
 * LetterTileDrawable built from the context's resources, always as a person.
 */
package com.ixlalor.defaultphoto;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** Gives the letter tile drawn for a person who has no photo. */
public class OPContactsDefaultPhotoManager {
    private static final int CONTACT_TYPE_PERSON = 1;

    private final Context mContext;

    public OPContactsDefaultPhotoManager(Context context) {
        mContext = context;
    }

    /**
     * Each call builds a new drawable; nothing is cached.
     */
    public Drawable getDefaultLetterPhoto(OPDefaultImageRequest request) {
        return new LetterTileDrawable(mContext.getResources()).setCanonicalDialerLetterTileDetails(
                request.nameData, request.identifier, request.shape, CONTACT_TYPE_PERSON);
    }
}
