/*
 * Holds a module type's name and description as filled by ModulTypeRegistry.
 */
package com.lf.lfbase.common;

public final class ModulType
{
    public String typeName;
    public String typeDesc;
}
