package com.google.ar.core;

/**
 * {@code Session} configuration, which holds various fields that correspond to different configuration options.
 */
public final class Config {

    /**
     * These are the defaults for a new Config. The HORIZONTAL default matches AnchorManager
     * starting with planes enabled.
     */
    private LightingMode lightingMode = LightingMode.AMBIENT_INTENSITY;
    private PlaneFindingMode planeFindingMode = PlaneFindingMode.HORIZONTAL;
    private UpdateMode updateMode = UpdateMode.BLOCKING;

    public LightingMode getLightingMode() {
        return lightingMode;
    }

    /**
     * No validation is done; the value is stored as given. The other setters behave the same way.
     */
    public void setLightingMode(LightingMode lightingMode) {
        this.lightingMode = lightingMode;
    }

    /**
     * Whether lighting estimation is performed.
     */
    public enum LightingMode {
        /**
         * No ambient intensity will be recorded.
         */
        DISABLED,
        /**
         * This session will estimate the ambient intensity.
         */
        AMBIENT_INTENSITY,
    }

    public PlaneFindingMode getPlaneFindingMode() {
        return planeFindingMode;
    }

    public void setPlaneFindingMode(PlaneFindingMode planeFindingMode) {
        this.planeFindingMode = planeFindingMode;
    }

    /**
     * The plane finding mode for the current session.
     *
     * <ul>
     *   <li>DISABLED: No planes will be reported.</li>
     *   <li>HORIZONTAL: This session will detect horizontal planes.</li>
     * </ul>
     */
    public enum PlaneFindingMode {
      /** Disable plane finding. */
      DISABLED,
      /**
       * Planes in the world oriented to the direction of gravity. The normal of these planes will
       * be roughly aligned with the gravity vector.
       */
      HORIZONTAL,
    }

    public UpdateMode getUpdateMode() {
        return updateMode;
    }

    public void setUpdateMode(UpdateMode updateMode) {
        this.updateMode = updateMode;
    }

    /**
     * The behavior mode for session updates.
     */
    public enum UpdateMode {
        /**
         * Each update waits for a new camera frame.
         */
        BLOCKING,
        /**
         * Each update uses the latest available camera image.
         */
        LATEST_CAMERA_IMAGE,
    }

    /**
     * Creates a default session configuration.
     */
    public static Config createDefaultConfig() {
        return new Config();
    }

    /**
     * Returns a shallow copy of this Config.
     */
    Config makeCopy() {
        // All three fields are enum values and are copied directly. A new field needs its own line
        // here, or copies fall back to its default.
        Config out = new Config();
        out.lightingMode = this.lightingMode;
        out.planeFindingMode = this.planeFindingMode;
        out.updateMode = this.updateMode;
        return out;
    }
}
