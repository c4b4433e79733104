/*
 * Data holder for one SAT question; Gson fills the public fields from JSON objects whose keys
 * match the field names.
 */
package com.garmeren.module.sat;

public class SatSubject {

    public String date;
    public String item_id;
    public String section;
    public String sub_section;
    public String skill;
    public String difficulty;
    public SatPassage passage;
    public String prompt;
    public String choice;
    public String[] instructions;
    public SatAnswer answer;


}
