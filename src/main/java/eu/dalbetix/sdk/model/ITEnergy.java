package eu.dalbetix.sdk.model;

/**
 * The energies whose meter indexes can be read. The activity keys of each are in
 * eu.dalbetix.sdk.internal.model.ITPEnergy.
 */
public enum ITEnergy {
    CALORIMETRY,
    ELEC,
    GAS,
    WATER
}
