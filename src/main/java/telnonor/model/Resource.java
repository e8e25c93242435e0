package telnonor.model;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/** The resource class describes a certain amount of money (or points) and provides a way
 * for making records in the budget.
 * 
 */
public class Resource
{

/**
 * Uses the same three fields as equals. Value and description are mutable properties, so changing
 * them while the object sits in a hash-based collection breaks lookups.
 */
@Override
    public int hashCode() {
        int hash = 3;
        hash = 97 * hash + Objects.hashCode(this.value.getValue());
        hash = 97 * hash + Objects.hashCode(this.description.getValue());
        hash = 97 * hash + Objects.hashCode(this.date);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Resource other = (Resource) obj;
        // Boxed Double equality, so NaN equals NaN but 0.0 and -0.0 differ.
        if (!Objects.equals(this.value.getValue(), other.value.getValue())) {
            return false;
        }
        if (!Objects.equals(this.description.getValue(), other.description.getValue())) {
            return false;
        }
        // Calendar equality also compares time zone and calendar settings, not only the instant.
        if (!Objects.equals(this.date, other.date)) {
            return false;
        }
        return true;
    }

    /** The numerical value for the resource used by the user.
     */
    private DoubleProperty value;
    
    /** The field which is used to hold additional information.
     */
    private StringProperty description;
    
    /** Date when the resource was made available to the user.
     */
    private Calendar date;

    
    //Konstruktori
    
    /** Detailed constructor
     * @param doubleValue value of the resource
     * @param stringName description
     * @param calendarDate date when the resource was introduced on the user's account.
     */
    public Resource(double doubleValue, String stringName, Calendar calendarDate) {
    	value = new SimpleDoubleProperty(doubleValue);
    	description = new SimpleStringProperty(stringName);
    	date = calendarDate;
    }
    
    /** Primitive constructor. Will make a resource without information.
     */
    public Resource(double doubleValue) {
    	value = new SimpleDoubleProperty(doubleValue);
    	description = new SimpleStringProperty(null);
    	date = null;
    }
    
    /** Empty constructor.
     */
    public Resource() {
    	value = new SimpleDoubleProperty();
    	description = new SimpleStringProperty(null);
    	date = null;
    }
    
    /** This copy constructor will create a deep (actual) copy of the referenced instance.
     * @param toClone object which we want to clone. Must not be null
     */
    public Resource(Resource toClone) {
    	value = new SimpleDoubleProperty(toClone.value.get());
    	description = new SimpleStringProperty(toClone.description.get());
    	if (toClone.date != null) {
    		// Cloned so the copy and the source never share a mutable Calendar. Listeners on the
    		// source properties are not carried over.
    		date = (Calendar) toClone.date.clone();
    	} else {
    		date = null;
    	}
    }
    
    //Accessors
    public final double getValue() {
        return value.get();
    }
    public final void setValue(double newValue) {
        DecimalFormat df = (DecimalFormat)DecimalFormat.getInstance(new Locale("en", "US"));
        df.applyPattern("#.##");
        // Rounds to at most two decimals, e.g. 3.14159 becomes 3.14. The en-US locale keeps "." as
        // the separator, so Double.valueOf can parse the text whatever the default locale is. The
        // constructors store values unrounded.
        value.set(Double.valueOf(df.format(newValue)));
    }
    public DoubleProperty valueProperty() {
        return value;
    }
    public final String getInfo() {
        return description.get();
    }
    public final void setInfo(String newDescription) {
        description.set(newDescription);
    }
    public StringProperty descriptionProperty() {
        return description;
    }
    /**
     * Returns the stored instance, so changing it alters this resource's equality and hash.
     */
    public Calendar getDate() {
        return date;
    }
    public void setDate(Calendar newDate) {
        date = newDate;
    }
    public boolean hasInfo() {
        // An empty string still counts as info. Only null does not.
        if(description.isNull().get()==false) {
            return true;
        } else {
            return false;
        }
    }
    public boolean hasDate() {
        if(date!=null) {
            return true;
        } else {
            return false;
        }
    }
    
    //toString
    
    @Override
    public String toString() {
    	String infoString = "\nResource {value: " + value.get();
    	if(hasInfo()==true) {
    		infoString+="; info: "+getInfo();
    	}
    	if(date!=null) {
    		// Formatted in the default locale and time zone.
    		infoString+="; date: "+DateFormat.getDateInstance(DateFormat.MEDIUM).format(date.getTime());
    	}
    	infoString+="}";
    	return infoString;
    }

    
}
