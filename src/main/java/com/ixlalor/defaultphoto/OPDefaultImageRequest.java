package com.ixlalor.defaultphoto;

/**
 * What a default (letter) photo is drawn from: the name with its phonebook label, the key that
 * picks the tile's colour, and the shape (1 is a circle).
 */
public class OPDefaultImageRequest {
    final NameData nameData;
    final String identifier;
    final int shape;

    public OPDefaultImageRequest(NameData nameData, String phonebookLabel, String identifier,
            int shape) {
        this.nameData = nameData;
        nameData.phonebookLabel = phonebookLabel;
        this.identifier = identifier;
        this.shape = shape;
    }
}
