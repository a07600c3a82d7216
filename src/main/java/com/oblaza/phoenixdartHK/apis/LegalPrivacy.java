/*
 * Declares no fields, so an instance carries no data.
 */
package com.oblaza.phoenixdartHK.apis;

public class LegalPrivacy {
}
