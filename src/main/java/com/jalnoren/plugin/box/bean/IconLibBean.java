/*
 * Gson holder for the icon library answer. status and data are read through getters, and each Icon
 * pairs a name with its image value, both read-only.
 */
package com.jalnoren.plugin.box.bean;

import java.util.List;

/**
 * The icon library answer: a status and the icons, each with its name and image.
 */
public class IconLibBean {

    private String status;
    private List<Icon> data;

    public String getStatus() {
        return status;
    }

    public List<Icon> getData() {
        return data;
    }

    public static class Icon {
        private String name;
        private String image;

        public String getName() {
            return name;
        }

        public String getImage() {
            return image;
        }
    }
}
