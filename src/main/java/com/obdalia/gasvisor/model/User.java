/*
 * Mutable user account bean with a no-argument constructor, a full constructor and a getter and
 * setter for each field.
 */
package com.obdalia.gasvisor.model;

public class User {

    /**
     * Set by the full constructor or setId; the no-argument constructor leaves it 0, every string
     * null and trusted false.
     */
    private int id;
    private String firstName;
    private String lastName;
    private String email;
    private String photo;
    private String password;
    /**
     * A free string; the class puts no limits on its values.
     */
    private String rank;
    private boolean trusted;

    public User() {
    }

    public User(int id, String firstName, String lastName, String email, String photo, String password, String rank, boolean trusted) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.photo = photo;
        this.password = password;
        this.rank = rank;
        this.trusted = trusted;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * A full URL, or a local path for a photo not uploaded yet.
     */
    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Stored exactly as passed; this class neither encrypts nor decrypts it.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public String getRank() {
        return rank;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }

    public boolean isTrusted() {
        return trusted;
    }

    public void setTrusted(boolean trusted) {
        this.trusted = trusted;
    }
}
