package eu.dalbetix.sdk.internal.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import eu.dalbetix.sdk.internal.R;
import eu.dalbetix.sdk.model.ITAddress;
import eu.dalbetix.sdk.model.ITEquipment;
import eu.dalbetix.sdk.model.ITPart;

/**
 * One-line labels for addresses and assets. Static helper; not instantiable.
 */
public final class ITPAddressUtils {

    public static final int POSTAL_CODE = 1;
    public static final int CITY = 2;
    public static final int REGION = 4;
    public static final int COMPLEMENT = 8;
    public static final int STREET_NUMBER = 16;
    public static final int STREET = 32;
    public static final int COUNTRY = 64;

    private ITPAddressUtils() {
    }

    /**
     * Formats the parts selected by the mask (bits above; 127 is the full address) in the order
     * "streetNumber street, complement, postalCode city, region, country". Empty parts are
     * skipped. For example, mask 127 may give "12 Main Street, Building B, 75001 Paris, France" and
     * mask 48 gives "12 Main Street". A null address gives "", never null.
     */
    @NonNull
    public static String formatAddress(ITAddress address, int mask) {
        if (address == null) {
            return "";
        }
        final String streetLine = ITPTextUtils.join(" ",
                part(address.streetNumber, mask, STREET_NUMBER),
                part(address.street, mask, STREET));
        final String cityLine = ITPTextUtils.join(" ",
                part(address.postalCode, mask, POSTAL_CODE),
                part(address.city, mask, CITY));
        return ITPTextUtils.join(", ",
                streetLine,
                part(address.complement, mask, COMPLEMENT),
                cityLine,
                part(address.region, mask, REGION),
                part(address.country, mask, COUNTRY));
    }

    /**
     * Label, door and external reference of a part, for example "Flat 3, door 12, REF-42"; the id
     * when those are all empty. A null part gives "".
     */
    @NonNull
    public static String formatPart(Context context, ITPart part) {
        if (part == null) {
            return "";
        }
        final String label = ITPTextUtils.join(", ",
                trim(part.label),
                TextUtils.isEmpty(trim(part.door)) ? null : context.getString(R.string.itp_part_door, part.door.trim()),
                trim(part.externalRef));
        return !TextUtils.isEmpty(label) ? label : nonNull(part.id);
    }

    /**
     * Label, brand and model, and serial number of an equipment, for example "Boiler, Acme B2,
     * S/N 1234"; the external reference, then the id, when those are all empty. A null equipment
     * gives "".
     */
    @NonNull
    public static String formatEquipment(Context context, ITEquipment equipment) {
        if (equipment == null) {
            return "";
        }
        final String label = ITPTextUtils.join(", ",
                trim(equipment.label),
                ITPTextUtils.join(" ", trim(equipment.brand), trim(equipment.model)),
                TextUtils.isEmpty(trim(equipment.serialNumber)) ? null
                        : context.getString(R.string.itp_equipment_serial_number, equipment.serialNumber.trim()));
        if (!TextUtils.isEmpty(label)) {
            return label;
        }
        return !TextUtils.isEmpty(trim(equipment.externalRef)) ? equipment.externalRef.trim() : nonNull(equipment.id);
    }

    private static String part(String value, int mask, int bit) {
        return (mask & bit) != 0 ? trim(value) : null;
    }

    private static String trim(String value) {
        return value == null ? null : value.trim();
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
