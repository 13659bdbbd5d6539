/*
 * Reads the profile fields and choice groups of the owning ProfileForm on its own thread, sends
 * them to UM.account in one sendVCard call, and clears the form afterwards. Most text fields go
 * into an array first, while the birth day, gender and goal choices and the remaining text fields
 * are read inline in the call. An IOException from the send shows an error alert over the form and
 * returns before the final clear.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

// submits the profile form in a background thread
final class FormSubmitThread extends Thread {

    /**
     * The form whose fields are read and cleared; set once in the constructor.
     */
    private ProfileForm owner;

    FormSubmitThread(ProfileForm f) {
        owner = f;
    }

    public final void run() {
        try {
            JabberConnection conn = UM.account;
            String formParts[] = new String[18];
            formParts[0] = owner.surnameField.getString();
            formParts[1] = owner.givenNameField.getString();
            formParts[2] = owner.nicknameField.getString();
            formParts[3] = owner.companyField.getString();

            formParts[4] = owner.departmentField.getString();
            formParts[5] = owner.jobTitleField.getString();
            formParts[6] = owner.addressField.getString();
            formParts[7] = owner.postalCodeField.getString();
            formParts[8] = owner.phoneField.getString();
            formParts[9] = owner.faxField.getString();
            formParts[10] = owner.mobileField.getString();
            formParts[11] = owner.otherPhoneField.getString();
            formParts[12] = owner.emailField.getString();
            
            formParts[13] = owner.websiteField.getString();
            formParts[14] = owner.accountField.getString();
            formParts[15] = owner.descriptionField.getString();
            // Choice groups give the label of their selected entry, not its index.
            formParts[16] = owner.birthYearGroup.getString(owner.birthYearGroup.getSelectedIndex());
            formParts[17] = owner.birthMonthGroup.getString(owner.birthMonthGroup.getSelectedIndex());
			
            // Argument order matters to sendVCard: text values through description, then the birth
            // year, month and day labels, gender and goal, then school through district.
            conn.sendVCard(formParts[0], formParts[1], formParts[2], formParts[3], formParts[4], formParts[5],
                    formParts[6], formParts[7], formParts[8], formParts[9], formParts[10], formParts[11],
                    formParts[12], formParts[13], formParts[15], formParts[16], formParts[17],
                    owner.birthDayGroup.getString(owner.birthDayGroup.getSelectedIndex()),
                    owner.genderGroup.getString(owner.genderGroup.getSelectedIndex()),
                    owner.goalGroup.getString(owner.goalGroup.getSelectedIndex()), owner.schoolField.getString(),
                    owner.educationField.getString(), owner.ethnicityField.getString(), owner.industryField.getString(),
                    owner.occupationField.getString(), owner.provinceField.getString(), owner.cityField.getString(),
                    owner.districtField.getString());
            // The fields are cleared after a successful send and again below.
            owner.clearFields();
        } catch (IOException ex) {
            // Only IOException is caught; any other exception ends the thread with no alert and no
            // clearing.
            ex.printStackTrace();
            // A failed send is reported and the form comes back with the entries kept.
            UM.showAlert(new Alert(UiStrings.error, "发送请求出错", null, AlertType.ERROR), owner);
            return;
        }
        owner.clearFields();
    }
}
