/*
 * Holds one section of a screen: title, footer, text, optional and hidden flags, toggle conditions
 * and controls, fields, buttons, fieldset, url, background and animation name. Fields are found by
 * ref through RefEntity.getEntity.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * Sections group smaller UI elements. There may be fields, buttons, toggle controls.
 */
public class Section extends RefEntity implements Serializable {
    private boolean mOptional;
    private String mTitle;
    private String mFooter;
    private String mText;
    private List<ToggleCondition> mToggleConditions;
    private ToggleControls mToggleControls;
    /**
     * Starts as an empty immutable list, so getFields is non-null until setFields is called.
     * setFields(null) makes it null, and getField then returns null because getEntity checks for
     * that.
     */
    private List<Field> mFields = Collections.emptyList();
    /**
     * Unlike mFields this starts as null, so getButtons returns null when no buttons were set.
     */
    private List<ButtonData> mButtons;
    private FieldSet mFieldset;
    private String mUrl;
    private boolean mHidden;
    private Background mBackground;
    private String mAnimation;

    /**
     * Constant names are lower case, so valueOf and name() work with the lower-case text.
     */
    public enum Background {
        transparent,
        opaque;
    }

    public boolean isOptional() {
        return mOptional;
    }

    public void setOptional(boolean optional) {
        mOptional = optional;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getText() {
        return mText;
    }

    public List<ToggleCondition> getToggleConditions() {
        return mToggleConditions;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setFooter(String footer) {
        mFooter = footer;
    }

    public void setToggleControls(ToggleControls toggleControls) {
        mToggleControls = toggleControls;
    }

    public void setFields(List<Field> fields) {
        mFields = fields;
    }

    public void setFieldset(FieldSet fieldset) {
        mFieldset = fieldset;
    }

    public String getFooter() {
        return mFooter;
    }

    public ToggleControls getToggleControls() {
        return mToggleControls;
    }

    public List<Field> getFields() {
        return mFields;
    }

    public Field getField(String key) {
        return getEntity(getFields(), key);
    }

    public FieldSet getFieldset() {
        return mFieldset;
    }

    public List<ButtonData> getButtons() {
        return mButtons;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public boolean isHidden() {
        return mHidden;
    }

    public void setHidden(boolean hidden) {
        mHidden = hidden;
    }

    public void setButtons(List<ButtonData> buttons) {
        mButtons = buttons;
    }

    public String getAnimation() {
        return mAnimation;
    }

    public void setAnimation(String animation) {
        mAnimation = animation;
    }

    public Background getBackground() {
        return mBackground;
    }

    /**
     * Protected, so background can be set only from this package or subclasses.
     */
    protected void setBackground(Background background) {
        mBackground = background;
    }

    /**
     * Leaves out text, toggle conditions and background.
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("Section{");
        sb.append("optional=").append(mOptional);
        sb.append(", title='").append(mTitle).append('\'');
        sb.append(", footer='").append(mFooter).append('\'');
        sb.append(", toggleControls=").append(mToggleControls);
        sb.append(", fields=").append(mFields);
        sb.append(", fieldset=").append(mFieldset);
        sb.append(", url='").append(mUrl).append('\'');
        sb.append(", hidden=").append(mHidden);
        sb.append(", buttons=").append(mButtons);
        sb.append(", animation='").append(mAnimation).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
