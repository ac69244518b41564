/*
 * Holds one tag rule as a JavaFX bean: a key, a type and four boolean flags, each exposed as a
 * lazily created observable property with plain get/set wrappers, plus an id kept as a plain int.
 * Every getter and setter goes through its xxxProperty() method, so the property object exists
 * once any accessor is touched, and binding code always receives the same instance that later set
 * calls change.
 */
package io.github.mivivia.iptvboss.epg;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class NewTag {

    private int id;
    private StringProperty key;
    private StringProperty type;
    private BooleanProperty sportsAreLive;
    private BooleanProperty checkTitle;
    private BooleanProperty checkSubtitle;
    private BooleanProperty checkDescription;

    public void setKey(String value) { keyProperty().set(value); }
    public String getKey() { return keyProperty().get(); }
    public StringProperty keyProperty() {
        // Created on first access; until set, each string property reads null and each boolean
        // property reads false.
        if (key == null) key = new SimpleStringProperty(this, "key");
        return key;
    }

    public void setType(String value) { typeProperty().set(value); }
    public String getType() { return typeProperty().get(); }
    public StringProperty typeProperty() {
        if (type == null) type = new SimpleStringProperty(this, "type");
        return type;
    }

    public void setSportsAreLive(boolean value) { sportsAreLiveProperty().set(value); }
    public boolean getSportsAreLive() { return sportsAreLiveProperty().get(); }
    public BooleanProperty sportsAreLiveProperty() {
        if (sportsAreLive == null) sportsAreLive = new SimpleBooleanProperty(this, "sportsAreLive");
        return sportsAreLive;
    }

    public void setCheckTitle(boolean value) { checkTitleProperty().set(value); }
    public boolean getCheckTitle() { return checkTitleProperty().get(); }
    public BooleanProperty checkTitleProperty() {
        if (checkTitle == null) checkTitle = new SimpleBooleanProperty(this, "checkTitle");
        return checkTitle;
    }

    public void setCheckSubtitle(boolean value) { checkSubtitleProperty().set(value); }
    public boolean getCheckSubtitle() { return checkSubtitleProperty().get(); }
    public BooleanProperty checkSubtitleProperty() {
        if (checkSubtitle == null) checkSubtitle = new SimpleBooleanProperty(this, "checkSubtitle");
        return checkSubtitle;
    }

    public void setCheckDescription(boolean value) { checkDescriptionProperty().set(value); }
    public boolean getCheckDescription() { return checkDescriptionProperty().get(); }
    public BooleanProperty checkDescriptionProperty() {
        if (checkDescription == null) checkDescription = new SimpleBooleanProperty(this, "checkDescription");
        return checkDescription;
    }

    /**
     * The id is not a property, so listeners and bindings on this bean never see changes to it.
     */
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
}
