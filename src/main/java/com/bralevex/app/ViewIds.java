/*
 * Gives each view id that the admin and warehouse helpers look up a named constant equal to the
 * R.id field of the same name, and the Kotlin listeners pass these constants to findViewById.
 * Renaming or removing an id in the layouts breaks the matching line here at compile time, so
 * layouts and this holder change together.
 */
package com.bralevex.app;

/**
 * View ids of the Kotlin screens (admin, warehouse photo upload): the R.id values of the same names.
 */
public final class ViewIds {

    /**
     * The user-edit rows pair a container id with a text id, and the text id is the one the
     * UserEditHelpers listeners write into, e.g. nameText after NameConfirmListener stores a new
     * name.
     */
    public static final int accountText = R.id.accountText;
    public static final int birthdayContainer = R.id.birthdayContainer;
    public static final int birthdayText = R.id.birthdayText;
    public static final int companyContainer = R.id.companyContainer;
    public static final int companyText = R.id.companyText;
    public static final int emailContainer = R.id.emailContainer;
    public static final int emailText = R.id.emailText;
    /**
     * For feeds, ids ending in Edit are EditTexts read as typed, ids ending in Text are TextViews
     * the menu listeners fill, and feedCategoryPop and feedTechniquePop are PopupSelectionViews
     * the click listeners collapse.
     */
    public static final int feedCategoryContainer = R.id.feedCategoryContainer;
    public static final int feedCategoryPop = R.id.feedCategoryPop;
    public static final int feedCategoryText = R.id.feedCategoryText;
    public static final int feedCodeEdit = R.id.feedCodeEdit;
    public static final int feedCompositionEdit = R.id.feedCompositionEdit;
    public static final int feedLanguageContainer = R.id.feedLanguageContainer;
    public static final int feedLanguagePop = R.id.feedLanguagePop;
    public static final int feedLanguageText = R.id.feedLanguageText;
    public static final int feedPhoto1 = R.id.feedPhoto1;
    public static final int feedPhoto2 = R.id.feedPhoto2;
    public static final int feedPhoto3 = R.id.feedPhoto3;
    public static final int feedPhoto4 = R.id.feedPhoto4;
    public static final int feedPhoto5 = R.id.feedPhoto5;
    public static final int feedSizeEdit = R.id.feedSizeEdit;
    public static final int feedTechniqueContainer = R.id.feedTechniqueContainer;
    public static final int feedTechniqueEdit = R.id.feedTechniqueEdit;
    public static final int feedTechniquePop = R.id.feedTechniquePop;
    public static final int feedTechniqueText = R.id.feedTechniqueText;
    public static final int feedTitleEdit = R.id.feedTitleEdit;
    public static final int genderContainer = R.id.genderContainer;
    public static final int genderText = R.id.genderText;
    public static final int nameContainer = R.id.nameContainer;
    public static final int nameText = R.id.nameText;
    public static final int phoneNumberContainer = R.id.phoneNumberContainer;
    public static final int phoneNumberText = R.id.phoneNumberText;
    public static final int roleContainer = R.id.roleContainer;
    public static final int roleText = R.id.roleText;

    /**
     * Keeps the holder from being instantiated, since only its static fields are used.
     */
    private ViewIds() {
    }
}
