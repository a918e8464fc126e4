package com.google.ar.core.exceptions;

/** update() was called on a thread without a current GL context. */
public class MissingGlContext extends RuntimeException {
}
