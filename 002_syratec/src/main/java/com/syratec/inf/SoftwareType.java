package com.syratec.inf;

/**
 * Kind of a PC side software entry in DomainHostSoftwareData.
 */
public enum SoftwareType {
    Application, Extension, Applet
}
