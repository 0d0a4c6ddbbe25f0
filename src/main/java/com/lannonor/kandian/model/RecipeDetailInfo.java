/*
 * Holds one recipe's detail: cover image, title, the method facts in info, the ingredient list and
 * the illustrated steps.
 */
package com.lannonor.kandian.model;

import java.util.List;

/**
 * The detail of one recipe.
 */
public class RecipeDetailInfo {
    public String img;
    public String title;
    public List<Mothed> info;
    public List<Material> material;
    public List<Step> step_word;

    public static class Mothed {
        public String method;
        public String flavour;
        public String degree;
        public String time;
    }

    /**
     * One ingredient; num is its amount as text.
     */
    public static class Material {
        public String name;
        public String num;
    }

    public static class Step {
        /**
         * The text of one step, with img as its picture.
         */
        public String step;
        public String img;
    }
}
