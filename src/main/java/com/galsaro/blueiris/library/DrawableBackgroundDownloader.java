package com.galsaro.blueiris.library;

// Only constructed (new DrawableBackgroundDownloader()); no member of it is called anywhere.
public class DrawableBackgroundDownloader {
}
