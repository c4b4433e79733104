package com.garmeren.android.events;

import java.util.List;

/**
 * Gson shape of the positions JSON handed over from the LinkedIn sign-in: a list of values, each
 * with a title and a company name.
 */
public class LinkedInDataBean {
    /**
     * Gson fills these fields by their JSON names, so renaming a field breaks the mapping. A key
     * missing from the JSON leaves its field null.
     */
    private List<Value> values;

    public List<Value> getValues() {
        return values;
    }

    public static class Value {
        private String title;
        private Company company;

        public String getTitle() {
            return title;
        }

        public Company getCompany() {
            return company;
        }
    }

    public static class Company {
        private String name;

        public String getName() {
            return name;
        }
    }
}
