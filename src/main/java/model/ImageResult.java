package model;

/**
 * Result type of the message box's image download.
 */
public class ImageResult {
}
