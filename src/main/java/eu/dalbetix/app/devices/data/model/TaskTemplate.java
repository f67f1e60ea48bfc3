/*
 * Defines three string constants as interface fields, implicitly public, static and final.
 */
package eu.dalbetix.app.devices.data.model;

public interface TaskTemplate {
    String INSTALL = "install";
    String REPLACE = "replace";
    String SIM = "sim";
}
