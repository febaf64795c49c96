package com.zalrolin.nix.db.ormlite;

/**
 * Empty base class with no fields or behavior.
 */
public class NixOL_BaseEntity
{
}//end NixOL_BaseEntity
