/*
 * Groups _CardInfo values into league cards, sub cards and a single primary card, plus a _Request.
 */
package com.oblaza.phoenixdartHK.apis;

import java.util.List;

public class CardsList {
    public _Request request;
    public List<_CardInfo> league_cards;
    public List<_CardInfo> sub_cards;
    public _CardInfo primary_card;
}
