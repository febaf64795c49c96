package com.zalrolin.nix.db.ormlite;

/**
 * Has no members and is marked deprecated.
 */
@Deprecated
public class NixOL_BaseBean
{
}//end NixOL_BaseBean
