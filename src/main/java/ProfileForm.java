/*
 * Builds a long profile form that lists business fields and then personal fields, including a
 * birth date, gender and goal choice lists. It is meant for viewing or editing. The expected cycle
 * starts with setMode, which sets the title and commands and inserts a loading bar at position 0.
 * Then fillFields removes that bar and loads the values, and clearFields resets everything so the
 * form can be reused. Choosing a year or month rebuilds the day list for that month. Confirm
 * passes the form to FormSubmitThread and back passes it to Starter, each after returning to the
 * session screen.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class ProfileForm extends Form implements Runnable, CommandListener, ItemCommandListener {
    private Command confirmCommand;
    private Command backCommand;
    /**
     * True only while clearFields is running; it is set back to false when the reset completes.
     */
    public boolean clearing;
    TextField surnameField;
    TextField givenNameField;
    TextField nicknameField;
    TextField companyField;
    TextField departmentField;
    TextField jobTitleField;
    TextField addressField;
    TextField postalCodeField;
    TextField phoneField;
    TextField faxField;
    TextField mobileField;
    TextField otherPhoneField;
    TextField emailField;
    TextField websiteField;
    TextField accountField;
    TextField descriptionField;
    TextField schoolField;
    TextField educationField;
    TextField ethnicityField;
    TextField industryField;
    TextField occupationField;
    TextField provinceField;
    TextField cityField;
    TextField districtField;
    private StringItem birthItem;
    ChoiceGroup birthYearGroup;
    ChoiceGroup birthMonthGroup;
    ChoiceGroup birthDayGroup;
    ChoiceGroup genderGroup;
    ChoiceGroup goalGroup;
    /**
     * Mode 0 shows only the back command, mode 1 shows confirm and back; clearFields reads it to
     * know whether confirm has to be removed.
     */
    private byte mode;
    private int color;
    /**
     * Inserted at index 0 by setMode and removed from index 0 by fillFields.
     */
    private TextBarItem loadingItem;
    private String[] genderOptions;
    /**
     * The fixed goal choices; clearFields trims goalGroup back to this length after fillFields has
     * appended unknown values.
     */
    private String[] goalOptions;
    
    public ProfileForm(final String title, final byte mode) {
        super(title.concat("的个人信息"));
        // This form-level OK command is a separate object from the item command created further
        // down, which only the year and month lists carry.
        this.confirmCommand = new Command("确定", Command.OK, 0);
        this.backCommand = new Command("返回", Command.CANCEL, 0);
        this.clearing = false;
        this.color = 7180528;
        this.loadingItem = new TextBarItem("正在加载信息，请稍后", this.getWidth(), 4, this.color, (byte)1);
        this.genderOptions = new String[] { "男", "女", "未知" };
        this.goalOptions = new String[] { "采购", "销售", "两者都是" };
        this.mode = 0;
        this.setCommandListener(this);
        this.surnameField = new NullSafeTextField("姓", "", 20, TextField.ANY);
        this.givenNameField = new NullSafeTextField("名", "", 20, TextField.ANY);
        this.nicknameField = new NullSafeTextField("昵称", "", 20, TextField.ANY);
        this.companyField = new NullSafeTextField("公司", "", 20, TextField.ANY);
        this.departmentField = new NullSafeTextField("部门", "", 20, TextField.ANY);
        this.jobTitleField = new NullSafeTextField("职务", "", 20, TextField.ANY);
        this.addressField = new NullSafeTextField("地址", "", 20, TextField.ANY);
        this.postalCodeField = new NullSafeTextField("邮编", "", 10, TextField.NUMERIC);
        this.phoneField = new NullSafeTextField("电话", "", 14, TextField.PHONENUMBER);
        this.emailField = new NullSafeTextField("邮箱", "", 40, TextField.ANY);
        this.mobileField = new NullSafeTextField("移动电话", "", 20, TextField.PHONENUMBER);
        this.faxField = new NullSafeTextField("传真", "", 20, TextField.PHONENUMBER);
        this.otherPhoneField = new NullSafeTextField("其他电话", "", 20, TextField.PHONENUMBER);
        this.websiteField = new NullSafeTextField("网址", "", 100, TextField.ANY);
        this.accountField = new NullSafeTextField("账号", "", 40, TextField.ANY);
        this.descriptionField = new NullSafeTextField("描述", "", 400, TextField.ANY);
        this.birthItem = new StringItem("出生年月 ", null);
        this.birthYearGroup = new ChoiceGroup("年", ChoiceGroup.POPUP);
        this.birthMonthGroup = new ChoiceGroup("月", ChoiceGroup.POPUP);
        this.birthDayGroup = new ChoiceGroup("日", ChoiceGroup.POPUP);
        this.genderGroup = new ChoiceGroup("性别", ChoiceGroup.POPUP, this.genderOptions, null);
        this.goalGroup = new ChoiceGroup("经营目标", ChoiceGroup.POPUP, this.goalOptions, null);
        this.schoolField = new NullSafeTextField("毕业院校", "", 80, TextField.ANY);
        this.educationField = new NullSafeTextField("学历", "", 80, TextField.ANY);
        this.ethnicityField = new NullSafeTextField("民族", "", 10, TextField.ANY);
        this.industryField = new NullSafeTextField("行业", "", 30, TextField.ANY);
        this.occupationField = new NullSafeTextField("职业", "", 30, TextField.ANY);
        this.provinceField = new NullSafeTextField("省:", "", 10, TextField.ANY);
        this.cityField = new NullSafeTextField("市:", "", 10, TextField.ANY);
        this.districtField = new NullSafeTextField("区:", "", 10, TextField.ANY);
        // Years 1752 through 2049 make 298 entries, so the index of a year is year - 1752.
        for (int year = 1752; year < 2050; ++year) {
            this.birthYearGroup.append(String.valueOf(year), null);
        }
        // Index 248 selects 2000 as the initial year.
        this.birthYearGroup.setSelectedIndex(248, true);
        for (int month = 1; month < 13; ++month) {
            this.birthMonthGroup.append(String.valueOf(month), null);
        }
        // The initial day list has 31 entries until a year or month command rebuilds it.
        for (int day = 1; day < 32; ++day) {
            this.birthDayGroup.append(String.valueOf(day), null);
        }
        final Command command = new Command("确定", Command.OK, 0);
        // Only the year and month lists get the item command, so only changes there rebuild the
        // day list.
        this.birthYearGroup.setItemCommandListener(this);
        this.birthYearGroup.addCommand(command);
        this.birthMonthGroup.setItemCommandListener(this);
        this.birthMonthGroup.addCommand(command);
        this.append(new TextBarItem("商务信息", this.getWidth(), 4, this.color));
        this.append(this.surnameField);
        this.append(this.givenNameField);
        this.append(this.nicknameField);
        this.append(this.companyField);
        this.append(this.departmentField);
        this.append(this.jobTitleField);
        this.append(this.addressField);
        this.append(this.postalCodeField);
        this.append(this.phoneField);
        this.append(this.emailField);
        this.append(this.mobileField);
        this.append(this.faxField);
        this.append(this.otherPhoneField);
        this.append(this.websiteField);
        this.append(this.accountField);
        this.append(this.descriptionField);
        this.append(new TextBarItem("其他信息", this.getWidth(), 4, this.color));
        this.append(this.birthItem);
        this.append(this.birthYearGroup);
        this.append(this.birthMonthGroup);
        this.append(this.birthDayGroup);
        this.append(this.genderGroup);
        this.append(this.goalGroup);
        this.append(this.schoolField);
        this.append(this.educationField);
        this.append(this.ethnicityField);
        this.append(this.industryField);
        this.append(this.occupationField);
        this.append(this.provinceField);
        this.append(this.cityField);
        this.append(this.districtField);
        new Thread(this).start();
    }
    
    public final void run() {
    }
    
    /**
     * Removing both commands first allows switching from mode 1 to mode 0, since adding a command
     * that is already present would not take confirm away.
     */
    public final void setMode(final String jid, final byte mode) {
        this.mode = mode;
        this.setTitle(jid.concat("的个人信息"));
        this.removeCommand(this.confirmCommand);
        this.removeCommand(this.backCommand);
        try {
            // Each call inserts the loading bar; if the insertion fails, the error is printed and
            // the mode is still applied.
            this.insert(0, this.loadingItem);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // Mode values other than 0 and 1 leave the form with no commands.
        switch (mode) {
            case 0: {
                this.addCommand(this.backCommand);
                break;
            }
            case 1: {
                this.addCommand(this.confirmCommand);
                this.addCommand(this.backCommand);
                break;
            }
        }
    }
    
    public final void fillFields(final String jid, final String surname, final String givenName, final String nickname, final String company, final String department, final String jobTitle, final String address, final String postalCode, final String phone, final String fax, final String mobile, final String otherPhone, final String email, final String website, final String account, final String description, final String birthYear, final String birthMonth, final String birthDay, final String gender, final String goal, final String school, final String education, final String ethnicity, final String industry, final String occupation, final String province, final String city, final String district) {
        // This assumes setMode ran first so that index 0 holds the loading bar; otherwise it
        // removes the first section header instead.
        this.delete(0);
        this.surnameField.setString(surname);
        this.givenNameField.setString(givenName);
        this.nicknameField.setString(nickname);
        this.companyField.setString(company);
        this.departmentField.setString(department);
        this.jobTitleField.setString(jobTitle);
        this.addressField.setString(address);
        this.postalCodeField.setString(postalCode);
        this.phoneField.setString(phone);
        this.faxField.setString(fax);
        this.mobileField.setString(mobile);
        this.otherPhoneField.setString(otherPhone);
        this.emailField.setString(email);
        this.websiteField.setString(website);
        this.accountField.setString(account);
        this.descriptionField.setString(description);
        try {
            if (birthYear != null) {
                // For example, "1985" gives index 233. A year after 2049 fails the size check and
                // keeps the old selection, while a year before 1752 or non-numeric text throws and
                // is caught below.
                final int n = Integer.parseInt(birthYear) - 1752;
                if (n < this.birthYearGroup.size()) {
                    this.birthYearGroup.setSelectedIndex(n, true);
                }
            }
            else {
                // A missing year selects index 247, which is 1999, not the 2000 chosen in the
                // constructor.
                this.birthYearGroup.setSelectedIndex(247, true);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            if (birthMonth != null) {
                // Month "3" selects index 2; values outside 1 to 12 throw from setSelectedIndex
                // and are caught, leaving the old selection.
                this.birthMonthGroup.setSelectedIndex(Integer.parseInt(birthMonth) - 1, true);
            }
            else {
                this.birthMonthGroup.setSelectedIndex(0, true);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (birthDay != null) {
                // The index is checked against the current day list, which can hold 28 to 31
                // entries after a rebuild; day "31" on a 30-entry list throws and is caught.
                this.birthDayGroup.setSelectedIndex(Integer.parseInt(birthDay) - 1, true);
            }
            else {
                this.birthDayGroup.setSelectedIndex(0, true);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (gender != null) {
                final int size = this.genderGroup.size();
                int i;
                // A linear search stops at the first exact match. An unmatched gender selects the
                // last option and a missing one selects the first.
                for (i = 0; i < size && !this.genderGroup.getString(i).equals(gender); ++i) {}
                if (i >= size) {
                    this.genderGroup.setSelectedIndex(this.genderGroup.size() - 1, true);
                }
                else {
                    this.genderGroup.setSelectedIndex(i, true);
                }
            }
            else {
                this.genderGroup.setSelectedIndex(0, true);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (goal != null) {
                final int size = this.goalGroup.size();
                boolean found = false;
                int i;
                for (i = 0; i < size; ++i) {
                    if (this.goalGroup.getString(i).equals(goal)) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    this.goalGroup.setSelectedIndex(i, true);
                }
                else {
                    // unknown goal values are added as an extra choice, until clearFields
                    this.goalGroup.append(goal, null);
                    // The appended value is the new last entry, so with the three base goals it is
                    // selected at index 3.
                    this.goalGroup.setSelectedIndex(this.goalGroup.size() - 1, true);
                }
            }
            else {
                // A missing goal selects the first base option.
                this.goalGroup.setSelectedIndex(0, true);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        this.schoolField.setString(school);
        this.educationField.setString(education);
        this.ethnicityField.setString(ethnicity);
        this.industryField.setString(industry);
        this.occupationField.setString(occupation);
        this.provinceField.setString(province);
        this.cityField.setString(city);
        this.districtField.setString(district);
        // Set last, so the jid replaces the account value written into the same field earlier in
        // this method.
        this.accountField.setString(jid);
    }
    
    public final void commandAction(final Command command, final Item item) {
        // rebuild the day list to match the selected month and year
        if (item == this.birthYearGroup || item == this.birthMonthGroup) {
            // The month list holds only 1 to 12, so every parsed value falls into one of the
            // branches below.
            switch (Integer.parseInt(this.birthMonthGroup.getString(this.birthMonthGroup.getSelectedIndex()))) {
                case 2: {
                    // Clearing the list discards the earlier day choice; the rebuilt list starts
                    // again from day 1.
                    this.birthDayGroup.deleteAll();
                    final int year = Integer.parseInt(this.birthYearGroup.getString(this.birthYearGroup.getSelectedIndex()));
                    // This is the Gregorian leap-year rule: 1996 and 2000 get 29 days, while 1900
                    // gets 28.
                    if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) {
                        // The bound is exclusive, so this appends 1 to 29; the loop below appends
                        // 1 to 28.
                        for (int day = 1; day < 30; ++day) {
                            this.birthDayGroup.append(String.valueOf(day), null);
                        }
                        break;
                    }
                    for (int day = 1; day < 29; ++day) {
                        this.birthDayGroup.append(String.valueOf(day), null);
                    }
                    break;
                }
                case 4:
                case 6:
                case 9:
                case 11: {
                    this.birthDayGroup.deleteAll();
                    // April, June, September and November get days 1 to 30.
                    for (int day = 1; day < 31; ++day) {
                        this.birthDayGroup.append(String.valueOf(day), null);
                    }
                    break;
                }
                case 1:
                case 3:
                case 5:
                case 7:
                case 8:
                case 10:
                case 12: {
                    this.birthDayGroup.deleteAll();
                    // The remaining months get days 1 to 31.
                    for (int day = 1; day < 32; ++day) {
                        this.birthDayGroup.append(String.valueOf(day), null);
                    }
                    break;
                }
            }
        }
    }
    
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == this.confirmCommand) {
            try {
                // The session screen is shown before the submit thread starts. If any step throws,
                // the account connection's handleDisconnect is called.
                UM.show(UM.session);
                FileListScreen.currentScreen = UM.session;
                new FormSubmitThread(this).start();
            }
            catch (Exception ex) {
                ex.printStackTrace();
                UM.account.handleDisconnect();
            }
        }
        else if (command == this.backCommand) {
            UM.show(UM.session);
            FileListScreen.currentScreen = UM.session;
            // Back also returns to the session screen first, then hands the form to Starter.
            new Starter(this).start();
        }
    }
    
    /**
     * Must run while the commands from the last setMode are still present: back is always removed,
     * and confirm only in mode 1.
     */
    public final void clearFields() {
        this.removeCommand(this.backCommand);
        if (this.mode == 1) {
            this.removeCommand(this.confirmCommand);
        }
        this.clearing = true;
        this.surnameField.setString(null);
        this.givenNameField.setString(null);
        this.nicknameField.setString(null);
        this.companyField.setString(null);
        this.departmentField.setString(null);
        this.jobTitleField.setString(null);
        this.addressField.setString(null);
        this.postalCodeField.setString(null);
        this.phoneField.setString(null);
        this.faxField.setString(null);
        this.mobileField.setString(null);
        this.otherPhoneField.setString(null);
        this.emailField.setString(null);
        this.websiteField.setString(null);
        this.accountField.setString(null);
        this.descriptionField.setString(null);
        this.schoolField.setString(null);
        this.educationField.setString(null);
        this.ethnicityField.setString(null);
        this.industryField.setString(null);
        this.occupationField.setString(null);
        this.provinceField.setString(null);
        this.cityField.setString(null);
        this.districtField.setString(null);
        // The year resets to index 247 (1999), matching the default in fillFields for a missing
        // year.
        this.birthYearGroup.setSelectedIndex(247, true);
        this.birthMonthGroup.setSelectedIndex(0, true);
        // Only the selection is reset; the day list keeps whatever length the last rebuild gave
        // it.
        this.birthDayGroup.setSelectedIndex(0, true);
        this.genderGroup.setSelectedIndex(0, true);
        // Appended goal values sit at positions goalOptions.length and above, so deleting at that
        // index repeatedly removes them until only the three base options are left.
        while (this.goalGroup.size() > this.goalOptions.length) {
            this.goalGroup.delete(this.goalOptions.length);
        }
        this.goalGroup.setSelectedIndex(0, true);
        System.gc();
        this.clearing = false;
    }
}
