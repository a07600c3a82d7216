/*
 * Holds a _Recommend list and a _Request, the same shape as RecommendationsList.
 */
package com.oblaza.phoenixdartHK.apis;

import java.util.List;

public class RecommendationsDestroy {
    public List<_Recommend> recommendation_list;

    public _Request request;
}
