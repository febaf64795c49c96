/*
 * Carries a name, a checked flag, identifiers of several types and numbered typed value slots plus
 * four Runnable slots for whatever a caller attaches to an item. Nothing in the class reads its
 * fields except the getters, so the meaning of each slot comes only from the code that fills it.
 * Reference and wrapper fields start null; checked starts false and simpleId and type start 0.
 */
package com.zalrolin.nix.model;

import java.util.Date;

public class Nix_SimpleDataObject {

    private String name;
    private boolean checked = false;
    private int simpleId = 0;
    /**
     * Defaults to 0; no constructor sets it.
     */
    private int type;
    /**
     * Identifier slots of four types, each null until its setter runs; no constructor fills them.
     */
    private Object objectId;
    private String stringId;
    private Integer integerId;
    private Date dateId;

    /**
     * Numbered slots are independent: setting one never changes another.
     */
    private Object objectValue, objectValue2, objectValue3, objectValue4;
    private String stringValue, stringValue2;
    private Integer integerValue, integerValue2, integerValue3, integerValue4;
    private Long longValue, longValue2;
    private Date dateValue, dateValue2;
    private Float floatValue, floatValue2;
    private Double doubleValue, doubleValue2;
    private Boolean booleanValue, booleanValue2;
    /**
     * Declared as Object, so the caller casts to whatever list or map it stored.
     */
    private Object objectListValue;
    private Object objectMapValue;
    /**
     * Stored for callers to run; nothing in the class invokes them.
     */
    private Runnable runAction, runAction2, runAction3, runAction4;


    public Nix_SimpleDataObject() {

    }

    public Nix_SimpleDataObject(String name) {
        this.name = name;
    }

    /**
     * Each constructor sets the name and at most two of simpleId, stringValue and integerValue;
     * every other field keeps its default.
     */
    public Nix_SimpleDataObject(String name, String stringValue) {
        this.name = name;
        this.stringValue = stringValue;
    }

    public Nix_SimpleDataObject(String name, int simpleId) {
        this.name = name;
        this.simpleId = simpleId;
    }

    public Nix_SimpleDataObject(String name, int simpleId, String stringValue) {
        this.name = name;
        this.simpleId = simpleId;
        this.stringValue = stringValue;
    }

    /**
     * The int is boxed on assignment, so integerValue is never null after this constructor.
     */
    public Nix_SimpleDataObject(String name, int simpleId, int integerValue) {
        this.name = name;
        this.simpleId = simpleId;
        this.integerValue = integerValue;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSimpleId() {
        return simpleId;
    }

    public void setSimpleId(int simpleId) {
        this.simpleId = simpleId;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Object getObjectId() {
        return objectId;
    }

    public void setObjectId(Object objectId) {
        this.objectId = objectId;
    }

    public String getStringId() {
        return stringId;
    }

    public void setStringId(String stringId) {
        this.stringId = stringId;
    }

    /**
     * Wrapper getters like this return null when unset, and assigning that to an int throws
     * NullPointerException on unboxing.
     */
    public Integer getIntegerId() {
        return integerId;
    }

    public void setIntegerId(Integer integerId) {
        this.integerId = integerId;
    }

    public Date getDateId() {
        return dateId;
    }

    /**
     * Keeps the caller's Date object itself, so later changes to it show through getDateId; the
     * date value setters do the same.
     */
    public void setDateId(Date dateId) {
        this.dateId = dateId;
    }

    public Object getObjectValue() {
        return objectValue;
    }

    public void setObjectValue(Object objectValue) {
        this.objectValue = objectValue;
    }

    public Object getObjectValue2() {
        return objectValue2;
    }

    public void setObjectValue2(Object objectValue2) {
        this.objectValue2 = objectValue2;
    }

    public Object getObjectValue3() {
        return objectValue3;
    }

    public void setObjectValue3(Object objectValue3) {
        this.objectValue3 = objectValue3;
    }

    public Object getObjectValue4() {
        return objectValue4;
    }

    public void setObjectValue4(Object objectValue4) {
        this.objectValue4 = objectValue4;
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    public String getStringValue2() {
        return stringValue2;
    }

    public void setStringValue2(String stringValue2) {
        this.stringValue2 = stringValue2;
    }

    public Integer getIntegerValue() {
        return integerValue;
    }

    public void setIntegerValue(Integer integerValue) {
        this.integerValue = integerValue;
    }

    public Integer getIntegerValue2() {
        return integerValue2;
    }

    public void setIntegerValue2(Integer integerValue2) {
        this.integerValue2 = integerValue2;
    }

    public Integer getIntegerValue3() {
        return integerValue3;
    }

    public void setIntegerValue3(Integer integerValue3) {
        this.integerValue3 = integerValue3;
    }

    public Integer getIntegerValue4() {
        return integerValue4;
    }

    public void setIntegerValue4(Integer integerValue4) {
        this.integerValue4 = integerValue4;
    }

    public Long getLongValue() {
        return longValue;
    }

    public void setLongValue(Long longValue) {
        this.longValue = longValue;
    }

    public Long getLongValue2() {
        return longValue2;
    }

    public void setLongValue2(Long longValue2) {
        this.longValue2 = longValue2;
    }

    public Date getDateValue() {
        return dateValue;
    }

    public void setDateValue(Date dateValue) {
        this.dateValue = dateValue;
    }

    public Date getDateValue2() {
        return dateValue2;
    }

    public void setDateValue2(Date dateValue2) {
        this.dateValue2 = dateValue2;
    }

    /**
     * Float and Double slots are separate fields; setting floatValue leaves doubleValue unchanged.
     */
    public Float getFloatValue() {
        return floatValue;
    }

    public void setFloatValue(Float floatValue) {
        this.floatValue = floatValue;
    }

    public Float getFloatValue2() {
        return floatValue2;
    }

    public void setFloatValue2(Float floatValue2) {
        this.floatValue2 = floatValue2;
    }

    public Double getDoubleValue() {
        return doubleValue;
    }

    public void setDoubleValue(Double doubleValue) {
        this.doubleValue = doubleValue;
    }

    public Double getDoubleValue2() {
        return doubleValue2;
    }

    public void setDoubleValue2(Double doubleValue2) {
        this.doubleValue2 = doubleValue2;
    }

    /**
     * Boolean rather than boolean, so null marks a slot never set, unlike checked, which is always
     * true or false.
     */
    public Boolean getBooleanValue() {
        return booleanValue;
    }

    public void setBooleanValue(Boolean booleanValue) {
        this.booleanValue = booleanValue;
    }

    public Boolean getBooleanValue2() {
        return booleanValue2;
    }

    public void setBooleanValue2(Boolean booleanValue2) {
        this.booleanValue2 = booleanValue2;
    }

    public Object getObjectListValue() {
        return objectListValue;
    }

    public void setObjectListValue(Object objectListValue) {
        this.objectListValue = objectListValue;
    }

    public Object getObjectMapValue() {
        return objectMapValue;
    }

    public void setObjectMapValue(Object objectMapValue) {
        this.objectMapValue = objectMapValue;
    }

    /**
     * Returns the stored Runnable or null; calling run() on an unset slot throws
     * NullPointerException.
     */
    public Runnable getRunAction() {
        return runAction;
    }

    public void setRunAction(Runnable runAction) {
        this.runAction = runAction;
    }

    public Runnable getRunAction2() {
        return runAction2;
    }

    public void setRunAction2(Runnable runAction2) {
        this.runAction2 = runAction2;
    }

    public Runnable getRunAction3() {
        return runAction3;
    }

    public void setRunAction3(Runnable runAction3) {
        this.runAction3 = runAction3;
    }

    public Runnable getRunAction4() {
        return runAction4;
    }

    /**
     * Replaces the previous Runnable in this slot; passing null clears it.
     */
    public void setRunAction4(Runnable runAction4) {
        this.runAction4 = runAction4;
    }
}
