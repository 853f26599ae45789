/*
 * Turns a phone string into a +55 form. It strips spaces, dashes and parentheses, then picks a
 * rewrite by the stripped length and prefix. Any length or prefix that no branch handles gives an
 * empty string.
 */
package com.dordaro.securitycare.utils;

public class PhoneManager {

    public static String convertToInternational(String phone) {
        phone = phone.replaceAll(" ", "");
        phone = phone.replaceAll("-", "");
        phone = phone.replaceAll("\\(", "");
        phone = phone.replaceAll("\\)", "");

        if(phone.length() == 14){
            if(phone.startsWith("+")){
                return phone;
            } else if(phone.startsWith("0")){
                // Drops the first three characters, so a 14-character string starting with 0
                // becomes +55 followed by its last 11 characters.
                return "+55" + phone.substring(3);
            }
        } else if(phone.length() == 13) {
            if(phone.startsWith("+55")) {
                // Inserts a 9 after the first five characters, so 13 characters become 14.
                return phone.substring(0, 5) + "9" + phone.substring(5); //Adding a 9 in the number
            }
        } else if(phone.length() == 12){
            if(phone.startsWith("0")) {
                return "+55" + phone.substring(1);
            } else if(phone.startsWith("+55")) {
                // The literal letters DDD are placed in the returned string, not digits.
                return phone.substring(0, 3) + "DDD" + phone.substring(3); //Substitute 3 numbers for desired input
            }
        } else if(phone.length() == 11) {
            if(phone.startsWith("+55")) {
                // Adds both the literal DDD placeholder and a 9 after the +55 prefix.
                return phone.substring(0, 3) + "DDD9" + phone.substring(3); //Add ninth number and 3 for desired input
            }
        } else if(phone.length() == 9) {
            return "+55" + phone;
        } else if(phone.length() == 8) {
            return "+559" + phone;
        }
        return "";
    }
}
