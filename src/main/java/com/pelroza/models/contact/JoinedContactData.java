package com.pelroza.models.contact;

import com.pelroza.models.tagging.Tags;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Flattened contact with its child rows (phones, addresses, emails, organizations, tags, photos)
 * gathered into lists. The single-value helpers always read the first list entry, so list order
 * decides which one is shown.
 */
public class JoinedContactData {

    String                 fn;
    String                 rev;
    String          family_name;
    String          middle_name;
    String           given_name;
    String      additional_name;
    String  honorific_prefix;
    String         honoric_sufix;
    Date                     bday;
    String         classP;
    String  relationship_status;
    List<String>  nationalities;
    String                 type;
    String             category;
    String		 locales;
    String           sort_string;
    String             gender;
    String 		   ims;
    String    occupations;
    String              pn;
    long 				uid;
    List<Telephone>phoneNumber;
    List<Address>      address;
    List<Email>          email;
    List<Organization>     org;
    List<Tags>			tags;
    List<Photo>		  photo;

    /**
     * Lists start empty, so the single-value helpers can call size() without null checks.
     */
    public JoinedContactData() {
        phoneNumber = new ArrayList<Telephone>();
        address     = new ArrayList<Address>();
        email       = new ArrayList<Email>();
        org         = new ArrayList<Organization>();
        tags        = new ArrayList<Tags>();
        photo       = new ArrayList<Photo>();
    }

    /**
     * This constructor sets only uid and leaves every list null. Set the lists before calling the
     * single-value helpers or getTagNames, which call size() on them.
     */
    public JoinedContactData (long id) {
        this.uid = id;
    }

    /**
     * @return the sort_string
     */
    public String getSort_string() {
        return sort_string;
    }

    /**
     * @param sort_string the sort_string to set
     */
    public void setSort_string(String sort_string) {
        this.sort_string = sort_string;
    }

    /**
     * @return the rev
     */
    public String getRev() {
        return rev;
    }

    /**
     * @param rev the rev to set
     */
    public void setRev(String rev) {
        this.rev = rev;
    }

    /**
     * @return the fn
     */
    public String getFn() {
        return fn;
    }

    /**
     * @param fn the fn to set
     */
    public void setFn(String fn) {
        this.fn = fn;
    }

    /**
     * @return the family_name
     */
    public String getFamily_name() {
        return family_name;
    }

    /**
     * @param family_name the family_name to set
     */
    public void setFamily_name(String family_name) {
        this.family_name = family_name;
    }

    /**
     * @return the middle_name
     */
    public String getMiddle_name() {
        return middle_name;
    }

    /**
     * @param middle_name the middle_name to set
     */
    public void setMiddle_name(String middle_name) {
        this.middle_name = middle_name;
    }

    /**
     * @return the given_name
     */
    public String getGiven_name() {
        return given_name;
    }

    /**
     * @param given_name the given_name to set
     */
    public void setGiven_name(String given_name) {
        this.given_name = given_name;
    }

    /**
     * @return the additional_name
     */
    public String getAdditional_name() {
        return additional_name;
    }

    /**
     * @param additional_name the additional_name to set
     */
    public void setAdditional_name(String additional_name) {
        this.additional_name = additional_name;
    }

    /**
     * @return the honorific_prefix
     */
    public String getHonorific_prefix() {
        return honorific_prefix;
    }

    /**
     * @param honorific_prefix the honorific_prefix to set
     */
    public void setHonorific_prefix(String honorific_prefix) {
        this.honorific_prefix = honorific_prefix;
    }

    /**
     * @return the honoric_sufix
     */
    public String getHonoric_sufix() {
        return honoric_sufix;
    }

    /**
     * @param honoric_sufix the honoric_sufix to set
     */
    public void setHonoric_sufix(String honoric_sufix) {
        this.honoric_sufix = honoric_sufix;
    }

    /**
     * @return the bday
     */
    public Date getBday() {
        return bday;
    }

    /**
     * @param bday the bday to set
     */
    public void setBday(Date bday) {
        this.bday = bday;
    }

    /**
     * @return the classP
     */
    public String getClassP() {
        return classP;
    }

    /**
     * @param classP the classP to set
     */
    public void setClassP(String classP) {
        this.classP = classP;
    }

    /**
     * @return the relationship_status
     */
    public String getRelationship_status() {
        return relationship_status;
    }

    /**
     * @param relationship_status the relationship_status to set
     */
    public void setRelationship_status(String relationship_status) {
        this.relationship_status = relationship_status;
    }

    /**
     * @return the nationalities
     */
    public List<String> getNationalities() {
        return nationalities;
    }

    /**
     * @param nationalities the nationalities to set
     */
    public void setNationalities(List<String> nationalities) {
        this.nationalities = nationalities;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return the category
     */
    public String getCategory() {
        return category;
    }

    /**
     * @param category the category to set
     */
    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * @return the locales
     */
    public String getLocales() {
        return locales;
    }

    /**
     * @param locales the locales to set
     */
    public void setLocales(String locales) {
        this.locales = locales;
    }

    /**
     * @return the gender
     */
    public String getGender() {
        return gender;
    }

    /**
     * @param gender the gender to set
     */
    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * @return the occupations
     */
    public String getOccupations() {
        return occupations;
    }

    /**
     * @param occupations the occupations to set
     */
    public void setOccupations(String occupations) {
        this.occupations = occupations;
    }

    /**
     * @return the ims
     */
    public String getIms() {
        return ims;
    }

    /**
     * @param ims the ims to set
     */
    public void setIms(String ims) {
        this.ims = ims;
    }

    /**
     * @return the phone numbers
     */
    public List<Telephone> getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * @param phoneNumbers the phone numbers to set
     */
    public void setPhoneNumber(List<Telephone> phoneNumbers) {
        this.phoneNumber = phoneNumbers;
    }

    /**
     * Value of the first phone, or an empty string when there are none.
     */
    public String getSinglePhone() {
        if (phoneNumber.size() == 0) {
            return "";
        } else {
            Telephone tp = phoneNumber.get(0);
            return tp.getValue();
        }
    }

    /**
     * Only the extended address of the first address is returned, or an empty string when there
     * are none.
     */
    public String getSingleAddress() {
        if (address.size() == 0) {
            return "";
        } else {
            Address addr = address.get(0);
            return addr.getExtended_address();
        }
    }

    /**
     * @param pn the pn to set
     */
    public void setPn(String pn) {
        this.pn = pn;
    }

    /**
     * @return the address
     */
    public List<Address> getAddress() {
        return address;
    }

    /**
     * @param address the address to set
     */
    public void setAddress(List<Address> address) {
        this.address = address;
    }

    /**
     * @return the email
     */
    public List<Email> getEmail() {
        return email;
    }

    /**
     * @param email the email to set
     */
    public void setEmail(List<Email> email) {
        this.email = email;
    }

    /**
     * @return the org
     */
    public List<Organization> getOrg() {
        return org;
    }

    /**
     * @param org the org to set
     */
    public void setOrg(List<Organization> org) {
        this.org = org;
    }

    /**
     * Data of the first email, or an empty string when there are none.
     */
    public String getSingleEmail() {
        if (email.size() == 0) {
            return "";
        } else {
            Email email = this.email.get(0);
            return email.getData();
        }
    }

    /**
     * Returns null when there is no organization, unlike the string helpers, which return an empty
     * string.
     */
    public Organization getSingleOrganization() {
        if (org.size() == 0) {
            return null;
        } else {
            Organization orgn = org.get(0);
            return orgn;
        }
     }

    /**
     * Joins the first organization's title and name with ", " when both are non-empty. For
     * example, title "Lead" and name "Sales" give "Lead, Sales". If either is null or empty, only
     * the other is returned, and with neither the result is an empty string.
     */
    public String getOrganizationNameAndTitle() {
        if (org.size() == 0) {
            return "";
        } else {

            Organization orgn = org.get(0);
            StringBuilder sb = new StringBuilder();
            sb.append("");
            boolean isTitle = false;
            if (orgn.getTitle() != null && orgn.getTitle().length() > 0) {
                sb.append(orgn.getTitle());
                isTitle = true;
            }
            if (orgn.getName() != null && orgn.getName().length() > 0) {
                if (isTitle == true)   {
                    sb.append(", ");
                }
                sb.append(orgn.getName());
            }
            return sb.toString();
        }
    }


    /**
     * Location of the first organization, or an empty string when it has none or there is no
     * organization.
     */
    public String getOrganizationLocation() {
        if (org.size() == 0) {
            return "";
        } else {
            Organization orgn = org.get(0);
            StringBuilder sb = new StringBuilder();
            sb.append("");
            if (orgn.getLocation() != null && orgn.getLocation().length() > 0) {
                sb.append(orgn.getLocation());
            }
            return sb.toString();
        }
    }

    /**
     * @return the tags
     */
    public List<Tags> getTags() {
        return tags;
    }

    /**
     * @param tags the tags to set
     */
    public void setTags(List<Tags> tags) {
        this.tags = tags;
    }
    /**
     * Returns null, not an empty list, when there are no tags; otherwise returns the names in list
     * order, including null names.
     */
    public List<String> getTagNames() {
        List<String> tagnames = new ArrayList<String>();
        if (tags.size() == 0) {
            return null;
        } else {

            for (Tags tag : tags) {
                tagnames.add(tag.getName());
            }

            return tagnames;

        }

    }

    /**
     * @return the uid
     */
    public long getUid() {
        return uid;
    }

    /**
     * @param uid the uid to set
     */
    public void setUid(long uid) {
        this.uid = uid;
    }

    /**
     * @return the photo
     */
    public List<Photo> getPhoto() {
        return photo;
    }
    /**
     * @param photo the photo to set
     */
    public void setPhoto(List<Photo> photo) {
        this.photo = photo;
    }

}
