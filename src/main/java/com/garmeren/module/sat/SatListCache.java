/*
 * Holds a subject list together with the yyyy-MM-dd day it was fetched for.
 */
package com.garmeren.module.sat;

import java.util.ArrayList;
import java.util.List;

public class SatListCache {
    public String date;
    public List<SatSubject> list = new ArrayList<>();
}
