package com.google.atap.tangoservice;

import com.google.atap.tangoapi.VioStatus;
import com.google.atap.tangoservice.ImageFrame;

/**
 * The device service's binder interface, as TangoClient calls it.
 */
interface ITangoService {
    int applicationDoStep();
    int vioGetLatestPose(int matrixFormat, out VioStatus status);
    int vioSaveSparseMap(String path);
    int[] videoGetResolution();
    int videoGetLatestFrame(out ImageFrame frame);
    int[] depthGetResolution();
}
