package com.alvolor.image_editor.utils;

/**
 * The progress type of ListImageFoldersFragment's folder scan (a folder path and its file names).
 * The scan publishes no progress, so nothing makes one and it has no members.
 */
public class MapEntry<K, V> {
}
