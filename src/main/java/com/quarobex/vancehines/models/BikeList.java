/*
 * A plain bean with a getter and setter for each field. It is the row type for categories, models,
 * product details, pictures and sounds across server parsing, the database and the adapters. Each
 * use fills only some fields: DownloadService sets data_version, model, productID, bikeName and
 * bikeImageUrl for a cached model, while the detail fields image, sounds, description, dragID,
 * tuckerID, price and buyNow describe a product. Every field starts null.
 */
package com.quarobex.vancehines.models;

/**
 * One category, model, product detail, picture or sound row, as the server and DBAdapter hand it on.
 */
public class BikeList {

    private String bikeName;
    /**
     * Holds either a picture URL or the picture itself as base64 text. Which one depends on where
     * the row came from, as the model adapter's imageLoadType records.
     */
    private String bikeImageUrl;
    private String productID;
    /**
     * The catalogue data version as text, such as 1.0. The tests parse it with Double.valueOf.
     */
    private String data_version;
    /**
     * For a cached model, this is the name of its category, not the model's own name.
     */
    private String model;
    private String image;
    private String sounds;
    private String description;
    private String dragID;
    private String tuckerID;
    private String price;
    private String buyNow;
    private String buyNowLinks;
    /**
     * Unlike the other fields this holds raw bytes. The getter and setter hand over the same
     * array, with no copy made.
     */
    private byte[] encode_sounds;
    private String sounds_name;

    public String getBikeName() {
        return bikeName;
    }

    public void setBikeName(String bikeName) {
        this.bikeName = bikeName;
    }

    public String getBikeImageUrl() {
        return bikeImageUrl;
    }

    public void setBikeImageUrl(String bikeImageUrl) {
        this.bikeImageUrl = bikeImageUrl;
    }

    public String getProductID() {
        return productID;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    public String getData_version() {
        return data_version;
    }

    public void setData_version(String data_version) {
        this.data_version = data_version;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getSounds() {
        return sounds;
    }

    public void setSounds(String sounds) {
        this.sounds = sounds;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDragID() {
        return dragID;
    }

    public void setDragID(String dragID) {
        this.dragID = dragID;
    }

    public String getTuckerID() {
        return tuckerID;
    }

    public void setTuckerID(String tuckerID) {
        this.tuckerID = tuckerID;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getBuyNow() {
        return buyNow;
    }

    public void setBuyNow(String buyNow) {
        this.buyNow = buyNow;
    }

    public String getBuyNowLinks() {
        return buyNowLinks;
    }

    public void setBuyNowLinks(String buyNowLinks) {
        this.buyNowLinks = buyNowLinks;
    }

    public byte[] getEncode_sounds() {
        return encode_sounds;
    }

    public void setEncode_sounds(byte[] encode_sounds) {
        this.encode_sounds = encode_sounds;
    }

    public String getSounds_name() {
        return sounds_name;
    }

    public void setSounds_name(String sounds_name) {
        this.sounds_name = sounds_name;
    }
}
