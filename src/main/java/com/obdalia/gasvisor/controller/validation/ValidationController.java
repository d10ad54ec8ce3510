/*
 * Checks and tidies user-facing strings. The address and station-name helpers return a cleaned
 * string. The EditText checks set an error on the failing field and return null, or return the
 * text when it passes. Rules are tested in a fixed order, so only the first failing rule's message
 * shows. Every message comes from ContextWrapper.getString, so its static activity must be set
 * before any error or unknown-address path runs.
 */
package com.obdalia.gasvisor.controller.validation;

import android.widget.EditText;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.model.User;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.obdalia.gasvisor.core.ContextWrapper.getString;

/**
 * <div class="ru">
 *
 * Класс, проверяющий правильность данных из полей
 *
 * </div>
 */

public class ValidationController {

    /**
     * Removes "null" pieces left behind when absent address parts are joined. For example, "null,
     * Main St, null" loses ", null", then "null,", and becomes " Main St". The loop repeats while
     * any "null" substring remains.
     */
    public static String checkAddress(String address){
        if(address != null) {
            while (address.contains("null")) {
                address = address.replace(", null", "");
                address = address.replace("null,", "");
                address = address.replace("null", "");
                address = address.replace(" ,", "");
            }
            // With more than two comma-separated parts, "Unnamed Rd" is simply dropped because
            // other parts remain. Otherwise it becomes the localised unknown-address text, so
            // "Unnamed Rd, Town" turns into "<unknown>, Town".
            if(address.length() > 1 && address.contains("Unnamed")) {
                String[] str = address.split(",");
                if(str.length > 2) {
                    address = address.replace("Unnamed Rd,", "");
                    address = address.replace(", Unnamed Rd", "");
                    address = address.replace("Unnamed Rd", "");
                } else {
                    address = address.replace("Unnamed Rd,", getString(R.string.unknown_address) + ", ");
                    address = address.replace(", Unnamed Rd", ", " + getString(R.string.unknown_address));
                    address = address.replace("Unnamed Rd", getString(R.string.unknown_address));
                }
            }

        } else {
            // A null input yields the unknown-address text, so the result is never null.
            address = getString(R.string.unknown_address);
        }
        return address;
    }

    /**
     * A name over 13 characters keeps its first 12 and gains "...", so a 14-character name becomes
     * 15 characters. Null and shorter names pass through unchanged.
     */
    public static String checkStationName(String stationName){
        if(stationName != null && stationName.length() > 13)
            return new StringBuffer().append(stationName.substring(0, 12)).append("...").toString();
        return stationName;
    }

    /**
     * Accepts 3 to 15 characters. A space is allowed only if the text ends with a space, so "Ann "
     * passes but "A nn" and " Ann" fail.
     */
    public static String checkName(EditText ET) {
        String data = ET.getText().toString();

        if (data.length() <= 0) {
            ET.setError(getString(R.string.empty_field));
            data = null;
        } else if (data.length() < 3) {
            ET.setError(getString(R.string.short_name));
            data = null;
        } else if (data.length() > 15){
            ET.setError(getString(R.string.long_name));
            data = null;
        } else if (data.contains(" ") && !data.endsWith(" ")) {
            ET.setError(getString(R.string.illegal_name));
            data = null;
        }

        return data;
    }

    public static String checkEmail(EditText ET) {
        String data = ET.getText().toString();
        // Case-insensitive pattern: word characters, dots or hyphens before "@", then
        // dot-terminated labels and a 2 to 4 letter ending. The length check runs before the
        // pattern, so input over 36 characters reports the long-name message.
        Pattern pattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$",Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(data);

        if (data.length() == 0) {
            ET.setError(getString(R.string.empty_field));
            data = null;
        } else if ( data.length() > 36 ) {
            ET.setError(getString(R.string.long_name));
            data = null;
        } else if(!matcher.matches()) {
            ET.setError(getString(R.string.illegal_character));
            data = null;
        }

        return data;
    }

    /**
     * A mismatch is reported on the repeat field and is tested before length. So a short password
     * typed identically twice fails on length, shown on the first field. Valid lengths are 8 to
     * 30.
     */
    public static String checkPassword(EditText ET, EditText ETRep) {
        String password = ET.getText().toString();
        String repPassword = ETRep.getText().toString();

        if (!password.equals(repPassword)) {
            ETRep.setError(getString(R.string.illegal_password));
            password = null;
        } else if (password.length() < 8) {
            ET.setError(getString(R.string.short_password));
            password = null;
        } else if (password.length() > 30){
            ET.setError(getString(R.string.long_password));
            password = null;
        }

        return password;
    }

    /**
     * An empty field returns null without setting an error, so an untouched field stays unmarked.
     * Text of 1 to 7 characters gets the short-password message.
     */
    public static String checkPassword(EditText ET) {
        String password = ET.getText().toString();

        if (password.length() < 8) {
            if(password.length() >= 1)
                ET.setError(getString(R.string.short_password));
            password = null;
        } else if (password.length() > 30){
            ET.setError(getString(R.string.long_password));
            password = null;
        }

        return password;
    }

    /**
     * Valid means first and last names of 1 to 10 characters, an email of 1 to 36, and a password
     * of at least 8. A null value counts as invalid rather than throwing, because the null test
     * comes first in each group.
     */
    public static boolean isUserDataValid(User user) {
        return  ! (user.getFirstName() == null || user.getFirstName().isEmpty() || user.getFirstName().length() <= 0 || user.getFirstName().length() > 10 ||
                        user.getLastName() == null || user.getLastName().isEmpty() || user.getLastName().length() <= 0 || user.getLastName().length() > 10 ||
                        user.getEmail() == null || user.getEmail().isEmpty() || user.getEmail().length() <= 0 || user.getEmail().length() > 36 ||
                        user.getPassword() == null || user.getPassword().isEmpty() || user.getPassword().length() < 8);
    }

    /**
     * Uses the same name and email limits as isUserDataValid. The password may be blank when an
     * old password is given, and no password length is checked.
     */
    public static boolean isUserUpdateDataValid(User user, String oldPassword) {
        return  ! (user.getFirstName() == null || user.getFirstName().isEmpty() || user.getFirstName().length() <= 0 || user.getFirstName().length() > 10 ||
                        user.getLastName() == null || user.getLastName().isEmpty() || user.getLastName().length() <= 0 || user.getLastName().length() > 10 ||
                        user.getEmail() == null || user.getEmail().isEmpty() || user.getEmail().length() <= 0 || user.getEmail().length() > 36 ||
                        ((user.getPassword() == null || user.getPassword().isEmpty()) && (oldPassword == null || oldPassword.isEmpty()))
        );
    }
}
