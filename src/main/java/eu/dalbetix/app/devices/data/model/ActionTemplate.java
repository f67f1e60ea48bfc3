/*
 * Holds the string keys of action templates, from install and pairing to SIM and configuration
 * changes; each constant's value, not its name, is the key.
 */
package eu.dalbetix.app.devices.data.model;

public interface ActionTemplate {
    String DIAGNOSIS = "diagnosis";
    String INSTALL_DEVICE = "install";
    String PAIRING = "pairing";
    String SETTINGS = "settings";
    String UNINSTALL_DEVICE = "uninstall";
    String UNPAIRING = "unpairing";
    String VALIDATE = "validate";
    String REPLACE_CONFIGURATION = "changeConfiguration";
    String INSTALL_REPEATERS = "repeater";
    String REPLACE_SIM = "changeSIM";
    String UNINSTALL_REPEATERS = "removeRepeaters";
}
