/*
 * Holds a rating widget configuration read from JSON with Gson and turns it into layout view ids
 * and drawable ids. The value of type decides the mode: "textEmoji" uses the text1 to text5 views
 * and any other value uses star1 to star5. Only "systemIcon" enables icon lookup. scale limits how
 * many items are shown, while the selected and unselected lists are always computed against five
 * positions.
 */
package com.fenvalor;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.ArrayList;

public class RatingSetting {
    private String selectedIcon;
    /**
     * Only values 1 to 5 produce view ids in getListResourceActive; any other value yields an
     * empty list.
     */
    private int scale;
    private String type;
    private String unselectedIcon;
    private ArrayList<String> ratingText;

    public String getSelectedIcon() {
        return selectedIcon;
    }

    public void setSelectedIcon(String selectedIcon) {
        this.selectedIcon = selectedIcon;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUnselectedIcon() {
        return unselectedIcon;
    }

    public ArrayList<String> getRatingText() {
        return ratingText;
    }

    public void setRatingText(ArrayList<String> ratingText) {
        this.ratingText = ratingText;
    }

    public void setUnselectedIcon(String unselectedIcon) {
        this.unselectedIcon = unselectedIcon;
    }

    /**
     * Gson fills fields by their Java names, so keys that are absent leave strings null and scale
     * at 0.
     */
    public static RatingSetting fromJson(String jsonString) {
        Gson gson = new Gson();
        return gson.fromJson(jsonString, RatingSetting.class);
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Returns 0 unless type is "systemIcon" and resourceName is one of the eight known shape and
     * state names. A null resourceName throws, because a String switch dereferences it.
     */
    public int getIconResource(String resourceName) {
        if (TextUtils.equals(type, "systemIcon")) {
            switch (resourceName) {
                case "Star.Selected":
                    return R.drawable.star_selected;
                case "Star.Unselected":
                    return R.drawable.star_unselected;
                case "StarBorder.Selected":
                    return R.drawable.star_border_selected;
                case "StarBorder.Unselected":
                    return R.drawable.star_border_unselected;
                case "Favorite.Selected":
                    return R.drawable.favorite_selected;
                case "Favorite.Unselected":
                    return R.drawable.favorite_unselected;
                case "FavoriteBorder.Selected":
                    return R.drawable.favorite_border_selected;
                case "FavoriteBorder.Unselected":
                    return R.drawable.favorite_border_unselected;
                default:
                    return 0;
            }
        }
        return 0;
    }

    /**
     * Returns the first scale items in order; for example, scale 3 in star mode gives star1, star2
     * and star3, and in text mode gives text1, text2 and text3.
     */
    public ArrayList<Integer> getListResourceActive() {
        ArrayList<Integer> listResource = new ArrayList<>();
        if (TextUtils.equals(type, "textEmoji")) {
            switch (scale) {
                case 1:
                    listResource.add(R.id.text1);
                    break;
                case 2:
                    listResource.add(R.id.text1);
                    listResource.add(R.id.text2);
                    break;
                case 3:
                    listResource.add(R.id.text1);
                    listResource.add(R.id.text2);
                    listResource.add(R.id.text3);
                    break;
                case 4:
                    listResource.add(R.id.text1);
                    listResource.add(R.id.text2);
                    listResource.add(R.id.text3);
                    listResource.add(R.id.text4);
                    break;
                case 5:
                    listResource.add(R.id.text1);
                    listResource.add(R.id.text2);
                    listResource.add(R.id.text3);
                    listResource.add(R.id.text4);
                    listResource.add(R.id.text5);
                    break;
            }
        } else {
            switch (scale) {
                case 1:
                    listResource.add(R.id.star1);
                    break;
                case 2:
                    listResource.add(R.id.star1);
                    listResource.add(R.id.star2);
                    break;
                case 3:
                    listResource.add(R.id.star1);
                    listResource.add(R.id.star2);
                    listResource.add(R.id.star3);
                    break;
                case 4:
                    listResource.add(R.id.star1);
                    listResource.add(R.id.star2);
                    listResource.add(R.id.star3);
                    listResource.add(R.id.star4);
                    break;
                case 5:
                    listResource.add(R.id.star1);
                    listResource.add(R.id.star2);
                    listResource.add(R.id.star3);
                    listResource.add(R.id.star4);
                    listResource.add(R.id.star5);
                    break;
            }
        }
        return listResource;
    }

    /**
     * In text mode only the chosen item is highlighted (3 gives text3 alone); in star mode every
     * star up to it is highlighted (3 gives star1 to star3). Values outside 1 to 5 give an empty
     * list, and a null argument throws on unboxing.
     */
    public ArrayList<Integer> getListResourceSelected(Integer selectedStar) {
        ArrayList<Integer> listResource = new ArrayList<>();
        if (TextUtils.equals(type, "textEmoji")) {
            switch (selectedStar) {
                case 1:
                    listResource.add(R.id.text1);
                    break;
                case 2:
                    listResource.add(R.id.text2);
                    break;
                case 3:
                    listResource.add(R.id.text3);
                    break;
                case 4:
                    listResource.add(R.id.text4);
                    break;
                case 5:
                    listResource.add(R.id.text5);
                    break;
            }
        } else {
            switch (selectedStar) {
                case 1:
                    listResource.add(R.id.star1);
                    break;
                case 2:
                    listResource.add(R.id.star1);
                    listResource.add(R.id.star2);
                    break;
                case 3:
                    listResource.add(R.id.star1);
                    listResource.add(R.id.star2);
                    listResource.add(R.id.star3);
                    break;
                case 4:
                    listResource.add(R.id.star1);
                    listResource.add(R.id.star2);
                    listResource.add(R.id.star3);
                    listResource.add(R.id.star4);
                    break;
                case 5:
                    listResource.add(R.id.star1);
                    listResource.add(R.id.star2);
                    listResource.add(R.id.star3);
                    listResource.add(R.id.star4);
                    listResource.add(R.id.star5);
                    break;
            }
        }
        return listResource;
    }

    /**
     * Returns the stars after the selected one up to star5, regardless of scale. For example, 2
     * gives star3, star4 and star5, while 5 or an out-of-range value gives an empty list.
     */
    public ArrayList<Integer> getListResourceUnSelected(Integer selectedStar) {
        ArrayList<Integer> listResource = new ArrayList<>();
        if (TextUtils.equals(type, "textEmoji")) {
            // Text mode marks only the chosen item, so nothing needs an unselected state.
            return listResource;
        } else {
            switch (selectedStar) {
                case 1:
                    listResource.add(R.id.star2);
                    listResource.add(R.id.star3);
                    listResource.add(R.id.star4);
                    listResource.add(R.id.star5);
                    break;
                case 2:
                    listResource.add(R.id.star3);
                    listResource.add(R.id.star4);
                    listResource.add(R.id.star5);
                    break;
                case 3:
                    listResource.add(R.id.star4);
                    listResource.add(R.id.star5);
                    break;
                case 4:
                    listResource.add(R.id.star5);
                    break;
            }
        }
        return listResource;
    }

    /**
     * Lists the five click types in star order, so index i corresponds to star i + 1, matching
     * getRatingStarNumber; the list does not depend on scale.
     */
    public ArrayList<Integer> getListIdentifier() {
        ArrayList<Integer> listIdentifier = new ArrayList<>();
        listIdentifier.add(PendingIntentFactory.RATING_CLICK1_PENDING_INTENT);
        listIdentifier.add(PendingIntentFactory.RATING_CLICK2_PENDING_INTENT);
        listIdentifier.add(PendingIntentFactory.RATING_CLICK3_PENDING_INTENT);
        listIdentifier.add(PendingIntentFactory.RATING_CLICK4_PENDING_INTENT);
        listIdentifier.add(PendingIntentFactory.RATING_CLICK5_PENDING_INTENT);
        return listIdentifier;
    }
}
