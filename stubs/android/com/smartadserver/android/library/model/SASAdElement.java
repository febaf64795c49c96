/*
 * Stand-in for the ad SDK's loaded ad (the ad server is an outside service, not rebuilt); the
 * stand-in banner never loads one.
 */
package com.smartadserver.android.library.model;

public class SASAdElement {
}
