package com.google.atap.tangoservice;

/** Stand-in for the device service's client API: capture settings of a camera image. */
public class TangoCameraMetadata {
}
