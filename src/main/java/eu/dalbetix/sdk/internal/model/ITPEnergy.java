package eu.dalbetix.sdk.internal.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import eu.dalbetix.sdk.internal.R;
import eu.dalbetix.sdk.model.ITEnergy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Static helper that maps each energy to the activity keys a meter reading writes, and gives
 * the labels and the unit tag used to show them.
 */
public final class ITPEnergy {

    private static final List<String> CALORIMETRY_KEYS = Collections.singletonList("calorimetry_index");
    private static final List<String> ELEC_KEYS = Arrays.asList("elec_index_peak", "elec_index_offpeak");
    private static final List<String> GAS_KEYS = Collections.singletonList("gas_index");
    private static final List<String> WATER_KEYS = Arrays.asList("water_cold_index", "water_hot_index");

    /**
     * Unit tag keys, turned into short labels through {@link ITPTags#getShortLabel}. A key that
     * matches no stored tag is shown as it is.
     */
    private static final String UNIT_KWH = "kWh";
    private static final String UNIT_M3 = "m3";

    private ITPEnergy() {
    }

    /**
     * The activity keys of the energy, in display order. Returns a new mutable list, empty for
     * null.
     */
    @NonNull
    public static List<String> getEditableEnergyActivityKeys(@Nullable ITEnergy energy) {
        List<String> keys = new ArrayList<>();
        if (energy != null) {
            switch (energy) {
                case CALORIMETRY:
                    keys.addAll(CALORIMETRY_KEYS);
                    break;
                case ELEC:
                    keys.addAll(ELEC_KEYS);
                    break;
                case GAS:
                    keys.addAll(GAS_KEYS);
                    break;
                case WATER:
                    keys.addAll(WATER_KEYS);
                    break;
                default:
                    // no key
            }
        }
        return keys;
    }

    /**
     * The energy whose editable keys contain this activity key, or null when none does.
     */
    @Nullable
    public static ITEnergy getEnergyOfActivityKey(@Nullable String activityKey) {
        if (activityKey != null) {
            for (ITEnergy energy : ITEnergy.values()) {
                if (getEditableEnergyActivityKeys(energy).contains(activityKey)) {
                    return energy;
                }
            }
        }
        return null;
    }

    @StringRes
    public static int getLabelResId(@Nullable ITEnergy energy) {
        if (energy == null) {
            return R.string.itp_energy_unknown;
        }
        switch (energy) {
            case CALORIMETRY:
                return R.string.itp_energy_calorimetry;
            case ELEC:
                return R.string.itp_energy_elec;
            case GAS:
                return R.string.itp_energy_gas;
            case WATER:
                return R.string.itp_energy_water;
            default:
                return R.string.itp_energy_unknown;
        }
    }

    /**
     * Label of one value of an index. An unknown key falls back to the generic index label.
     */
    @StringRes
    public static int getActivityLabelResId(@Nullable String activityKey) {
        if ("elec_index_peak".equals(activityKey)) {
            return R.string.itp_energy_activity_elec_index_peak;
        } else if ("elec_index_offpeak".equals(activityKey)) {
            return R.string.itp_energy_activity_elec_index_offpeak;
        } else if ("water_cold_index".equals(activityKey)) {
            return R.string.itp_energy_activity_water_cold_index;
        } else if ("water_hot_index".equals(activityKey)) {
            return R.string.itp_energy_activity_water_hot_index;
        }
        // calorimetry_index, gas_index and anything else
        return R.string.itp_energy_activity_index;
    }

    /**
     * Key of the unit tag of the energy's indexes: kWh for calorimetry and electricity, m3 for
     * gas and water.
     */
    @NonNull
    public static String getUnitTag(@Nullable ITEnergy energy) {
        if (energy == ITEnergy.GAS || energy == ITEnergy.WATER) {
            return UNIT_M3;
        }
        return UNIT_KWH;
    }
}
