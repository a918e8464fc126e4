package com.google.ar.core.exceptions;

/** update() was called before setCameraTextureName(). */
public class TextureNotSet extends RuntimeException {
}
