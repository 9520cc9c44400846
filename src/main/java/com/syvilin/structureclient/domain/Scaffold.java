/*
 * Generates back-end artifacts for one data type, and Python UI test helpers from React pages, as
 * text filled into String.format templates. scaffold reads a StructureDefinition. A type with a
 * table gets Terraform files for AWS Step Functions validate, create, update and delete machines,
 * JUnit integration tests with profile subclasses, and MySQL DDL printed to standard output. A
 * type without a table gets one validation machine and call tests. Shared fragment builders keep
 * fields in the order strings, integers, booleans, arrays, date-times. tearDown deletes the
 * table-path output, and scaffoldBDD turns element ids found in .tsx pages into Python fill, click
 * and step functions.
 */
package com.syvilin.structureclient.domain;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.json.JSONObject;

/**
 * Holds no state apart from string constants, so each method works only from its arguments and the
 * file system. All output paths except the page directory are relative, so files land under
 * whatever working directory the process starts in.
 */
public class Scaffold {

    /**
     * Tag prefixes for the page scan, spelled once per letter-case variant because matching in
     * extractIds is case-sensitive. Variants ending in a space or newline match only the bare tag
     * name, so "<input " does not match a longer tag name that merely starts with input.
     */
    public static final String TEXTAREA = "<textarea";
    public static final String TEXTAREA1 = "<Textarea";
    public static final String TEXTAREA2 = "<TEXTAREA";
    public static final String TEXTAREA3 = "input.textarea";
    public static final String TEXTAREA4 = "Input.Textarea";
    public static final String TEXTAREA5 = "Input.TextArea";
    public static final String TEXTAREA6 = "INPUT.TEXTAREA";
    public static final String INPUT = "<formikinput";
    public static final String INPUT1 = "<Formikinput";
    public static final String INPUT2 = "<FORMIKINPUT";
    public static final String INPUT3 = "<input ";
    public static final String INPUT4 = "<input\n";
    public static final String INPUT5 = "<Input ";
    public static final String INPUT6 = "<Input\n";
    public static final String INPUT7 = "<INPUT ";
    public static final String INPUT8 = "<INPUT\n";
    public static final String INPUT9 = "<ffinput";
    public static final String INPUT10 = "<FFinput";
    public static final String INPUT11 = "<FFInput";
    public static final String INPUT12 = "<Ffinput";
    public static final String INPUT13 = "<FFINPUT";
    public static final String CHECKBOX = "<checkbox";
    public static final String CHECKBOX1 = "<Checkbox";
    public static final String CHECKBOX2 = "<CHECKBOX";
    public static final String SELECT = "<select";
    public static final String SELECT1 = "<select ";
    public static final String SELECT2 = "<select\n";
    public static final String SELECT3 = "<Select";
    public static final String SELECT4 = "<Select ";
    public static final String SELECT5 = "<Select\n";
    public static final String SELECT6 = "<SELECT";
    public static final String SELECT7 = "<SELECT ";
    public static final String SELECT8 = "<SELECT\n";
    public static final String DROPDOWN = "<dropdown";
    public static final String DROPDOWN1 = "<dropdown ";
    public static final String DROPDOWN2 = "<dropdown\n";
    public static final String DROPDOWN3 = "<Dropdown";
    public static final String DROPDOWN4 = "<Dropdown ";
    public static final String DROPDOWN5 = "<Dropdown\n";
    public static final String DROPDOWN6 = "<DROPDOWN";
    public static final String DROPDOWN7 = "<DROPDOWN ";
    public static final String DROPDOWN8 = "<DROPDOWN\n";
    public static final String DROPDOWN9 = "<ffdropdown";
    public static final String DROPDOWN10 = "<FFdropdown";
    public static final String DROPDOWN11 = "<FFDropdown";
    public static final String DROPDOWN12 = "<FFDropDown";
    public static final String DROPDOWN13 = "<Ffdropdown";
    public static final String DROPDOWN14 = "<FFDROPDOWN";
    public static final String RESETBUTTON = "<resetbutton";
    public static final String RESETBUTTON1 = "<Resetbutton";
    public static final String RESETBUTTON2 = "<ResetButton";
    public static final String RESETBUTTON3 = "<RESETBUTTON";
    public static final String SUBMITBUTTON = "<submitbutton";
    public static final String SUBMITBUTTON1 = "<Submitbutton";
    public static final String SUBMITBUTTON2 = "<SubmitButton";
    public static final String SUBMITBUTTON3 = "<SUBMITBUTTON";
    public static final String FFBUTTON = "<ffbutton";
    public static final String FFBUTTON1 = "<FFbutton";
    public static final String FFBUTTON2 = "<FFButton";
    public static final String FFBUTTON3 = "<Ffbutton";
    public static final String FFBUTTON4 = "<FFBUTTON";

    /**
     * Runs only the page scan; scaffold and tearDown take a class argument and are not reached
     * from here.
     */
    public static void main(String[] args) throws Exception {

        Scaffold scaffold = new Scaffold();
        scaffold.scaffoldBDD();

    }

    /**
     * Writes every artifact for the type described by utilsClass. The StructureDefinition built
     * from it decides the path. A non-empty table name produces the create, update and delete
     * machines with their validators, tests and DDL. An empty one produces a single validation
     * machine for a named call, plus its tests. Each Files.writeString replaces an existing file
     * of the same name, so a rerun regenerates everything except the call tests, which have their
     * own guard.
     */
    public void scaffold(Class utilsClass) throws Exception {


        StructureDefinition def = new StructureDefinition(utilsClass);
        // The type name is the simple name of the first nested class that getDeclaredClasses
        // returns; a class without one throws ArrayIndexOutOfBoundsException here. The name is
        // used as given in class names and lower-cased with Locale.ROOT in file and package names,
        // so OrderItem yields sf_create_orderitem.tf and the package segment orderitem.
        String classname = utilsClass.getDeclaredClasses()[0].getSimpleName();

        // An empty table name sends control to the call branch at the end; everything up to that
        // else belongs to the table path.
        if (!def.getTableName().isEmpty()) {
            String validateCreateMethod = getValidateCreateMethod(classname, def.getTableName(), def.getRequiredRoleNames(), def.getStringFields(), def.getIntegerFields(), def.getBooleanFields(), def.getArrayFields(), def.getDateTimeFields());
            // The functions resource directory is not created anywhere in this method, so it has
            // to exist already, because writeString does not create parent directories and throws
            // NoSuchFileException otherwise.
            Files.writeString(Paths.get(String.format("src/main/resources/functions/sf_validate_create_%s.tf", classname.toLowerCase(Locale.ROOT))), validateCreateMethod, StandardCharsets.UTF_8);

            // The create machine starts the validate-create machine by its generated name, so the
            // two files are produced together under the same lower-cased type name.
            String createMethod = getCreateMethod(classname, def.getTableName(), def.isWarehouse(), def.getInsertText(), def.getStringFields(), def.getIntegerFields(), def.getBooleanFields(), def.getArrayFields(), def.getDateTimeFields());
            Files.writeString(Paths.get(String.format("src/main/resources/functions/sf_create_%s.tf", classname.toLowerCase(Locale.ROOT))), createMethod, StandardCharsets.UTF_8);
            // Update artifacts are optional. When isCreateUpdate is false, no update machines, no
            // update test and no on-premise update test are written, while the create and delete
            // artifacts are produced for every table type.
            if (def.isCreateUpdate()) {
                String validateUpdateMethod = getValidateUpdateMethod(classname, def.getTableName(), def.getRequiredRoleNames(), def.getStringFields(), def.getIntegerFields(), def.getBooleanFields(), def.getArrayFields(), def.getDateTimeFields());
                Files.writeString(Paths.get(String.format("src/main/resources/functions/sf_validate_update_%s.tf", classname.toLowerCase(Locale.ROOT))), validateUpdateMethod, StandardCharsets.UTF_8);

                String updateMethod = getUpdateMethod(classname, def.getTableName(), def.isWarehouse(), def.getStringFields(), def.getIntegerFields(), def.getBooleanFields(), def.getArrayFields(), def.getDateTimeFields());
                Files.writeString(Paths.get(String.format("src/main/resources/functions/sf_update_%s.tf", classname.toLowerCase(Locale.ROOT))), updateMethod, StandardCharsets.UTF_8);
            }
            // Delete validation needs only the role names, because its schema is fixed to a
            // required, non-empty id and takes no field maps.
            String validateDeleteMethod = getValidateDeleteMethod(classname, def.getRequiredRoleNames());
            Files.writeString(Paths.get(String.format("src/main/resources/functions/sf_validate_delete_%s.tf", classname.toLowerCase(Locale.ROOT))), validateDeleteMethod, StandardCharsets.UTF_8);


            String deleteMethod = getDeleteMethod(classname, def.getTableName(), def.isWarehouse());
            Files.writeString(Paths.get(String.format("src/main/resources/functions/sf_delete_%s.tf", classname.toLowerCase(Locale.ROOT))), deleteMethod, StandardCharsets.UTF_8);


            // Tests Below

            Files.createDirectories(Paths.get(String.format("src/test/java/com/syvilin/structuredpjapi/state/integration/%s", classname.toLowerCase(Locale.ROOT))));
            // Both test directories must exist before the writes below, since Files.writeString
            // does not create parents; createDirectories does nothing when they are already there.
            Files.createDirectories(Paths.get(String.format("src/test/java/com/syvilin/structuredpjapi/state/integration/awsonprem/%s", classname.toLowerCase(Locale.ROOT))));

            // The create test receives the required field names for each type as lists and a
            // payload of sample values for every field, built by getSteps.
            String createTest = getCreateTest(classname, def.getRequiredRoleNames(), def.getStringFields(), def.getIntegerFields(), def.getBooleanFields(), def.getArrayFields(), def.getDateTimeFields());
            Files.writeString(Paths.get(String.format("src/test/java/com/syvilin/structuredpjapi/state/integration/%s/Create%sTest.java", classname.toLowerCase(Locale.ROOT), classname)), createTest, StandardCharsets.UTF_8);

            // Update tests are written only with the update files they call.
            if (def.isCreateUpdate()) {
                // The update test also needs the table name, because the generated test inserts an
                // entity of that type first and reads back its version before updating it.
                String updateTest = getUpdateTest(classname, def.getTableName(), def.getRequiredRoleNames(), def.getStringFields(), def.getIntegerFields(), def.getBooleanFields(), def.getArrayFields(), def.getDateTimeFields());
                Files.writeString(Paths.get(String.format("src/test/java/com/syvilin/structuredpjapi/state/integration/%s/Update%sTest.java", classname.toLowerCase(Locale.ROOT), classname)), updateTest, StandardCharsets.UTF_8);
            }

            // The delete test likewise inserts an entity first, so it needs the table name for the
            // insert type, the clean-up entry and the count query.
            String deleteTest = getDeleteTest(classname, def.getTableName(), def.getRequiredRoleNames());
            Files.writeString(Paths.get(String.format("src/test/java/com/syvilin/structuredpjapi/state/integration/%s/Delete%sTest.java", classname.toLowerCase(Locale.ROOT), classname)), deleteTest, StandardCharsets.UTF_8);




            // Aws On Premise Tests

            String createAWSOnPremTest = getCreateAWSOnPremTest(classname);
            // Each on-premise test is an empty subclass of the matching integration test, so it
            // reruns the same test methods under a different set of Spring profiles. It imports
            // its base class from the lower-cased package written above, so the two naming schemes
            // must stay in step.
            Files.writeString(Paths.get(String.format("src/test/java/com/syvilin/structuredpjapi/state/integration/awsonprem/%s/AWSOnPremiseCreate%sTest.java", classname.toLowerCase(Locale.ROOT), classname)), createAWSOnPremTest, StandardCharsets.UTF_8);


            if (def.isCreateUpdate()) {
                String updateAWSOnPremTest = getUpdateAWSOnPremTest(classname);
                Files.writeString(Paths.get(String.format("src/test/java/com/syvilin/structuredpjapi/state/integration/awsonprem/%s/AWSOnPremiseUpdate%sTest.java", classname.toLowerCase(Locale.ROOT), classname)), updateAWSOnPremTest, StandardCharsets.UTF_8);
            }

            String deleteAWSOnPremTest = getDeleteAWSOnPremTest(classname);
            Files.writeString(Paths.get(String.format("src/test/java/com/syvilin/structuredpjapi/state/integration/awsonprem/%s/AWSOnPremiseDelete%sTest.java", classname.toLowerCase(Locale.ROOT), classname)), deleteAWSOnPremTest, StandardCharsets.UTF_8);


            // Create Table


            System.out.println("#DROP TABLE if exists `" + def.getTableName() + "`;\n\n");
            // The DDL is only printed, not executed here. The main table keeps each record's data
            // in a json_data JSON column keyed by version and id. The DROP line printed before it
            // starts with #, which MySQL reads as a comment, so it has no effect unless that
            // character is removed.
            System.out.println("CREATE TABLE `" + def.getTableName() + "` (\n" +
                    "  `version` int NOT NULL AUTO_INCREMENT,\n" +
                    "  `id` varchar(36) NOT NULL,\n" +
                    "  `json_data` json DEFAULT NULL,\n" +
                    "  `created_at_utc` datetime DEFAULT NULL,\n" +
                    "  `created_by` varchar(45) DEFAULT NULL,\n" +
                    "  `last_modified_at_utc` datetime DEFAULT NULL,\n" +
                    "  `last_modified_by` varchar(45) DEFAULT NULL,\n" +
                    "  PRIMARY KEY (`version`,`id`)\n" +
                    ") ENGINE=InnoDB AUTO_INCREMENT=8588 DEFAULT CHARSET=latin1;\n\n"
            );

            if (def.isWarehouse()) {
                // The warehouse table sits in its own schema and is printed only for warehoused
                // types. Its DROP line is disabled the same way, with a leading #.
                System.out.println("#DROP TABLE if exists `" + def.getWarehouseSchema() + "`.`" + def.getTableName() + "`;\n\n");
                System.out.println(createWarehouseTable(def.getStringFields(), def.getIntegerFields(), def.getBooleanFields(), def.getArrayFields(), def.getDateTimeFields(), def.getWarehouseSchema(), def.getTableName()));
            }

            // Index DDL is printed for every table type; with no indexed string or integer fields
            // getIndexProperties returns an empty string and only a blank line appears.
            System.out.println(getIndexProperties(def.getTableName(), def.getWarehouseSchema(), def.getStringFields(), def.getIntegerFields()));

        }  else {
            // Calls
            String validateCallMethod = getValidateCallMethod(classname, def.getCallName(), def.getRequiredRoleNames(), def.getStringFields(), def.getIntegerFields(), def.getBooleanFields(), def.getArrayFields(), def.getDateTimeFields());
            // Call artifacts are named after getCallName, not the class name: the file is
            // sf_validate_ plus the lower-cased call name, while the test classes below use the
            // class name.
            Files.writeString(Paths.get(String.format("src/main/resources/functions/sf_validate_%s.tf", def.getCallName().toLowerCase(Locale.ROOT))), validateCallMethod, StandardCharsets.UTF_8);

            Files.createDirectories(Paths.get("src/test/java/com/syvilin/structuredpjapi/state/integration/calls"));
            Files.createDirectories(Paths.get("src/test/java/com/syvilin/structuredpjapi/state/integration/awsonprem/calls"));
            // Call tests are written only while the integration call test is absent, so edits to
            // an earlier generated test survive a rerun. The on-premise subclass shares this
            // check, so it is skipped too, even when only it is missing.
            if(!Files.exists(Paths.get(String.format("src/test/java/com/syvilin/structuredpjapi/state/integration/calls/Call%sTest.java", classname)))) {
                String callTest = getCallTest(classname, def.getCallName());
                Files.writeString(Paths.get(String.format("src/test/java/com/syvilin/structuredpjapi/state/integration/calls/Call%sTest.java", classname)), callTest, StandardCharsets.UTF_8);

                String callAWSOnPremTest = getCallAWSOnPremTest(classname);
                Files.writeString(Paths.get(String.format("src/test/java/com/syvilin/structuredpjapi/state/integration/awsonprem/calls/AWSOnPremiseCall%sTest.java", classname)), callAWSOnPremTest, StandardCharsets.UTF_8);
            }
        }

    }

    /**
     * Removes what the table path of scaffold writes: the six state machine files, the two test
     * directories for the type, and one create-table test file. Call-path files are left alone.
     * Every removal tolerates absence, so it can run on a partly scaffolded type.
     */
    public void tearDown(Class utilsClass) throws Exception {

        String classname = utilsClass.getDeclaredClasses()[0].getSimpleName();

        //main
        Files.deleteIfExists(Paths.get(String.format("src/main/resources/functions/sf_validate_create_%s.tf", classname.toLowerCase(Locale.ROOT))));
        // The update files are deleted whether or not the type had update enabled; deleteIfExists
        // just returns false for a file that was never written.
        Files.deleteIfExists(Paths.get(String.format("src/main/resources/functions/sf_create_%s.tf", classname.toLowerCase(Locale.ROOT))));
        Files.deleteIfExists(Paths.get(String.format("src/main/resources/functions/sf_validate_update_%s.tf", classname.toLowerCase(Locale.ROOT))));
        Files.deleteIfExists(Paths.get(String.format("src/main/resources/functions/sf_update_%s.tf", classname.toLowerCase(Locale.ROOT))));
        Files.deleteIfExists(Paths.get(String.format("src/main/resources/functions/sf_validate_delete_%s.tf", classname.toLowerCase(Locale.ROOT))));
        Files.deleteIfExists(Paths.get(String.format("src/main/resources/functions/sf_delete_%s.tf", classname.toLowerCase(Locale.ROOT))));


        //test

        // Files.walk lists a directory before its contents, so File::delete can fail on a
        // non-empty directory. The deleteIfExists that follows removes the directory once it
        // is empty. A missing directory throws, and the exception is ignored. Each walk is
        // closed after use.
        try (Stream<Path> paths = Files.walk(Paths.get(String.format("src/test/java/com/syvilin/structuredpjapi/state/integration/%s", classname.toLowerCase(Locale.ROOT))))) {
            paths.map(Path::toFile)
                    .forEach(File::delete);
        } catch (Exception ignored) {
        }
        Files.deleteIfExists(Paths.get(String.format("src/test/java/com/syvilin/structuredpjapi/state/integration/%s", classname.toLowerCase(Locale.ROOT))));

        try (Stream<Path> paths = Files.walk(Paths.get(String.format("src/test/java/com/syvilin/structuredpjapi/state/integration/awsonprem/%s", classname.toLowerCase(Locale.ROOT))))) {
            paths.map(Path::toFile).forEach(File::delete);
        } catch (Exception ignored) {
        }
        Files.deleteIfExists(Paths.get(String.format("src/test/java/com/syvilin/structuredpjapi/state/integration/awsonprem/%s", classname.toLowerCase(Locale.ROOT))));

        // This file is outside both directories walked above and is not among the files scaffold
        // writes; if it is absent, deleteIfExists does nothing.
        Files.deleteIfExists(Paths.get(String.format("src/test/java/com/syvilin/structuredpjapi/state/createtable/Create%sWarehouseTest.java", classname)));
    }

    /**
     * Both buffers are shared by every page and written once at the end, so each run replaces the
     * two output files with the result of one full scan. If the walk itself fails, for example on
     * a missing page directory, the trace is printed and the files are still written with whatever
     * was gathered, which may be nothing.
     */
    public void scaffoldBDD() throws IOException {
        StringBuilder pythonFunctions = new StringBuilder();
        StringBuilder steps = new StringBuilder();
        // Every .tsx page under this fixed directory is processed, except test files and the
        // listed shared components. Its output goes into the two text files written below. The
        // walk is closed after use.
        try (Stream<Path> pages = Files.walk(Paths.get("/Users/developer/dev/replatform-ui/src/pages"))) {

            {
                // Matching is on the bare file name, so each excluded name is skipped wherever it
                // sits in the directory tree, and .test.tsx files are dropped before the plain
                // .tsx test can accept them.
                pages.map(Path::toFile)
                        .filter(f -> f.getName().endsWith(".tsx") &&
                                !f.getName().endsWith(".test.tsx") &&
                                !f.getName().equals("index.tsx") &&
                                !f.getName().equals("PermitedRoute.tsx") &&
                                !f.getName().equals("FilterComponent.tsx") &&
                                !f.getName().equals("AntdDataTable.tsx") &&
                                !f.getName().equals("CRUDDataTable.tsx") &&
                                !f.getName().equals("MsAuthPage.tsx"))
                        .forEach(f -> {
                            try {
                                // The page name is printed first so that any missing-id lines
                                // printed by getId during processing appear under the page they
                                // belong to.
                                System.out.println( f.getName());
                                processBDD(f, pythonFunctions, steps);
                                // A newline after each page keeps one page's generated code apart
                                // from the next in both buffers.
                                pythonFunctions.append("\n");
                                steps.append("\n");
                            } catch (Exception e) {
                                // One bad page file does not stop the walk over the others.
                                e.printStackTrace();
                            }
                        });
            }

        } catch (Exception ignore) {
            ignore.printStackTrace();
        }

        // The bdd resource directory is created if needed, because writeString does not create
        // parent directories.
        Files.createDirectories(Paths.get("src/main/resources/bdd"));

        Files.writeString(Paths.get("src/main/resources/bdd/pythonFunctions.txt"), pythonFunctions, StandardCharsets.UTF_8);
        Files.writeString(Paths.get("src/main/resources/bdd/stepFunctions.txt"), steps, StandardCharsets.UTF_8);
    }

    /**
     * Turns one page into Python helpers: one inform function that fills every input and selection
     * id found, one click function per button id, and a step definition for each. The page name is
     * the file name up to its first dot, lower-cased, so UserForm.tsx gives inform_userform.
     * Nothing is added to the shared buffers until the page's text is complete.
     */
    private void processBDD(File f, StringBuilder pythonFunctions, StringBuilder steps) throws Exception {
        String component = Files.readString(f.toPath());
        String fileName = f.getName().substring(0, f.getName().indexOf("."));
        // Several prefixes overlap, such as "<select" and "<select ", so the same tag can be found
        // more than once; collecting ids into sets makes such repeats count once.
        String[] inputStrings = {"<textarea", "<Textarea", "<TEXTAREA","input.textarea","Input.Textarea","Input.TextArea","INPUT.TEXTAREA", "<formikinput", "<Formikinput", "<FORMIKINPUT", "<input ", "<input\n", "<Input ", "<Input\n", "<INPUT ", "<INPUT\n", "<ffinput","<FFinput","<FFInput","<Ffinput", "<FFINPUT"};
        String[] selectionStrings = {"<checkbox", "<Checkbox", "<CHECKBOX", "<select", "<select ", "<Select", "<Select ", "<Select\n", "<SELECT", "<SELECT ", "<SELECT\n", "<dropdown", "<dropdown ", "<dropdown\n", "<Dropdown","<Dropdown ", "<Dropdown\n", "<DROPDOWN", "<DROPDOWN ", "<DROPDOWN\n", "<ffdropdown","<FFdropdown","<FFDropdown","<FFDropDown","<Ffdropdown", "<FFDROPDOWN"};
        String[] buttonStrings = {"<resetbutton", "<submitbutton", "<Resetbutton", "<Submitbutton",  "<ResetButton", "<SubmitButton", "<SUBMITBUTTON", "<RESETBUTTON", "<ffbutton","<FFbutton","<FFButton","<Ffbutton", "<FFBUTTON"};

        Set<String> inputIds = new HashSet<>();
        Set<String> selectionIds = new HashSet<>();
        Set<String> buttonIds = new HashSet<>();
        // Each prefix gets its own full pass over the page text. The three groups fill separate
        // sets, so an id found through both an input prefix and a selection prefix ends up in both
        // sets.
        Arrays.stream(inputStrings).forEach(s -> extractIds(f, component, inputIds, s));
        Arrays.stream(selectionStrings).forEach(s -> extractIds(f, component, selectionIds, s));
        Arrays.stream(buttonStrings).forEach(s -> extractIds(f, component, buttonIds, s));

        // The union becomes the Python parameter list. A name found in both groups is one
        // parameter, but the function body has two blocks for it: one that types the value and one
        // that types it and then picks an entry.
        Set<String> allInputIds = new HashSet<>();
        allInputIds.addAll(inputIds);
        allInputIds.addAll(selectionIds);

        StringBuilder sb = new StringBuilder();

        if (!allInputIds.isEmpty()) {
            // Parameter order is the set's iteration order. The step definition below walks the
            // same unchanged set, so its placeholders, parameters and call arguments line up with
            // this signature. Example: UserForm.tsx with ids name and role gives def
            // inform_userform(self, name, role) in whichever order the set yields.
            String fields = String.join(", ", allInputIds);
            sb.append(String.format("def inform_%s(self, %s):\n", fileName.toLowerCase(Locale.ROOT), fields));
            inputIds.forEach(s -> {
                sb.append("\n");
                sb.append(String.format("    if %s is not None:\n", s));
                // Each block checks for None at run time, so a step can fill only some of the
                // page's fields and the others are reported as ignored.
                sb.append(String.format("        selection = self.locate_element_by_id_send_keys(\"%s\")\n", s));
                sb.append(String.format("        selection.send_keys(%s)\n", s));
                sb.append(String.format("        print(\"%s\" + \" found and \" + %s + \" entered!\")\n", s, s));
                sb.append("    else:\n");
                sb.append(String.format("        print(\"%s ignored because no value was sent to populate\")\n", s));
            });
            selectionIds.forEach(s -> {
                sb.append("\n");
                sb.append(String.format("    if %s is not None:\n", s));
                sb.append(String.format("        selection = self.locate_element_by_id_send_keys(\"%s\")\n", s));
                sb.append(String.format("        selection.send_keys(%s)\n", s));
                // A selection is typed into and then sent a down-arrow key and an Enter key after
                // the text.
                sb.append("        selection.send_keys(Keys.DOWN)\n");
                sb.append("        selection.send_keys(Keys.ENTER)\n");
                sb.append(String.format("        print(\"%s\" + \" found and \" + %s + \" entered!\")\n", s, s));
                sb.append("    else:\n");
                sb.append(String.format("        print(\"%s ignored because no value was sent to populate\")\n", s));
            });
        }

        // Buttons get their own parameterless functions whether or not the page has any inputs, so
        // a page with only buttons still yields click helpers and click steps.
        buttonIds.forEach(s -> {
            sb.append(String.format("\n\ndef inform_click_%s(self):\n", s));
            sb.append(String.format("    selection = self.locate_element_by_id_send_keys(\"%s\")\n", s));
            sb.append("    selection.click()\n");
            sb.append(String.format("    print(\"%s found and clicked\")\n", s));
        });

        // The page's functions join the shared buffer only here, after they are fully built.
        pythonFunctions.append(sb);

        StringBuilder stepsSB = new StringBuilder();

        if (!allInputIds.isEmpty()) {
            StringBuilder fields = new StringBuilder();
            // Each field becomes a quoted {name} placeholder followed by a comma, and the
            // substring below drops the final comma: fields a and b give "{a}","{b}" in the step
            // text.
            allInputIds.forEach(s-> fields.append("\"{").append(s).append("}\","));
            stepsSB.append(String.format("@step('I populate component %s with values %s')\n", fileName.toLowerCase(Locale.ROOT), fields.substring(0, fields.length()-1)));
            // The step function receives the placeholders under the same names and forwards them,
            // in the same order, to the page's inform function.
            stepsSB.append(String.format("def step_impl(context, %s):\n", String.join(", ", allInputIds)));
            stepsSB.append(String.format("    webapp.inform_%s(%s)\n", fileName.toLowerCase(Locale.ROOT), String.join(", ", allInputIds)));
        }
        buttonIds.forEach(s -> {
            stepsSB.append(String.format("\n@step('I select the %s button on component %s')\n", s, fileName.toLowerCase(Locale.ROOT)));
            stepsSB.append("def step_impl(context):\n");
            stepsSB.append(String.format("    webapp.inform_click_%s()\n", s));
        });

        steps.append(stepsSB);

    }

    /**
     * Finds each occurrence of prefix s, slices out the rest of that tag, and adds the id found in
     * the slice. componentText is cut past the match before anything else, so every pass shortens
     * it. The loop therefore ends once no further occurrence remains, even when a pass throws.
     */
    private void extractIds(File f, String component, Set<String> idsList, String s) {
        String componentText = component;
        while (componentText.contains(s)) {
            try {
                componentText = componentText.substring(componentText.indexOf(s) + s.length());

                // Prefers a self-closing "/>" and falls back to ">" when there is none or when
                // another tag starts before it, so the attribute slice stays within this tag.
                int closingIndex = componentText.indexOf("/>");
                int nextTagIndex = componentText.indexOf("<");

                // Example: for <Select id="a"> followed by <Option id="b" />, the next "<" comes
                // before "/>", so the slice ends at the first ">" and yields only a, not b.
                if (closingIndex == -1 || (nextTagIndex != -1 && nextTagIndex < closingIndex)) {
                    closingIndex = componentText.indexOf(">");
                }

                // If neither "/>" nor ">" follows, closingIndex is -1 and substring throws. The
                // catch below drops the exception, and the loop goes on because the text was
                // already cut.
                String comparisonText = componentText.substring(0, closingIndex);
                // The file name is passed only so getId can name the page in its missing-id
                // message.
                String id = getId(f.getName(), comparisonText);
                if (id != null) {
                    idsList.add(id);
                }
            } catch (Exception e) {
                e.getMessage();
            }
        }
    }


    /**
     * Tries seven spellings of the id attribute in a fixed order and returns the first value
     * found, so id="x" wins over id={"y"} when both appear. A tag with none of them is reported on
     * standard output with its attribute text and yields null, which extractIds skips.
     */
    private String getId(String fileName, String componentString) {
        String result = getSubString(componentString, "id=\"");

        if (result == null) {
            result = getSubString(componentString, "id='");
        }
        if (result == null) {
            result = getSubString(componentString, "id =\"");
        }
        if (result == null) {
            result = getSubString(componentString, "id ='");
        }
        if (result == null) {
            result = getSubString(componentString, "id = \"");
        }
        if (result == null) {
            result = getSubString(componentString, "id = '");
        }
        if (result == null) {
            result = getSubString(componentString, "id={\"");
        }
        if (result == null) {
            System.out.println("**************** " + fileName + " has missing id " + componentString);
        }

        return result;
    }

    /**
     * Returns the text between identifier and the next quote of the same kind, or null if
     * identifier is absent. The quote kind is the identifier's last character, which is a double
     * quote for id={" too, so id={"name"} gives name.
     */
    private String getSubString(String componentString, String identifier) {
        String result = null;

        // Only a whole attribute name counts, so "testid=" or "data-testid=" is passed over.
        int index = componentString.indexOf(identifier);
        // A hit at index 0 is accepted without the whitespace test. That case covers a slice that
        // begins right after a prefix ending in a space or newline. Example: in ` data-testid="t"
        // id="n"` the first hit is preceded by t and skipped, the second by a space, giving n.
        while (index > 0 && !Character.isWhitespace(componentString.charAt(index - 1))) {
            index = componentString.indexOf(identifier, index + 1);
        }
        if (index != -1) {
            result = componentString.substring(index + identifier.length());
            String quoteType = identifier.substring(identifier.length() - 1);
            // A value without its closing quote makes indexOf return -1 and substring throw.
            // extractIds catches that and records nothing for the tag.
            result = result.substring(0, result.indexOf(quoteType));
        }
        return result;
    }

    /**
     * Builds Java statements for a generated test body, each calling add(stepPayload, key, value)
     * with a sample value chosen by type. Integers get 1, booleans true, arrays an empty
     * JSONArray, and date-times a fixed ISO-8601 UTC timestamp. Null map values are skipped, and
     * each line starts with two tabs to sit inside the test method.
     */
    private String getSteps(Map<String, StringField> stringFields, Map<String, IntegerField> integerFields, Map<String, BooleanField> booleanFields, Map<String, ArrayField> arrayFields, Map<String, DateTimeField> dateTimeFields) {
        StringBuilder result = new StringBuilder();
        stringFields.forEach((key, value) -> {
            if (value != null) {
                // Keys ending in "Id" get a bare random UUID. Other strings get key + "_val"
                // followed by a random UUID, so repeated runs do not collide on unique fields.
                // A string whose maxLength is shorter than that gets the start of a random UUID.
                if (key.endsWith("Id")) {
                    result.append("\t\tadd(stepPayload, \"").append(key).append("\",UUID.randomUUID()").append(");\n");
                } else if (value.maxLength() > 0 && value.maxLength() < key.length() + "_val".length() + 36) {
                    result.append("\t\tadd(stepPayload, \"").append(key).append("\",UUID.randomUUID().toString().substring(0, ").append(Math.min(value.maxLength(), 36)).append("));\n");
                } else {
                    String stepValue = key + "_val";
                    result.append("\t\tadd(stepPayload, \"").append(key).append("\",\"").append(stepValue).append("\"  + UUID.randomUUID());\n");
                }
            }
        });
        integerFields.forEach((key, value) -> {
            if (value != null) {
                result.append("\t\tadd(stepPayload, \"").append(key).append("\",").append("1").append(");\n");
            }
        });
        booleanFields.forEach((key, value) -> {
            if (value != null) {
                result.append("\t\tadd(stepPayload, \"").append(key).append("\", true);\n");
            }
        });
        arrayFields.forEach((key, value) -> {
            if (value != null) {
                result.append("\t\tadd(stepPayload, \"").append(key).append("\", new JSONArray());\n");
            }
        });
        dateTimeFields.forEach((key, value) -> {
            if (value != null) {
                result.append("\t\tadd(stepPayload, \"").append(key).append("\",\"2018-06-08T04:54:47.731Z\");\n");
            }
        });
        return result.toString();
    }

    /**
     * Keeps required string fields in their declared order, since LinkedHashMap preserves
     * insertion order. For an update, id is added last with a null value; callers in this class
     * read only the keys, so the null value is never used.
     */
    private Map<String, StringField> getRequiredStrings(Map<String, StringField> stringFields, boolean update) {
        Map<String, StringField> required = new LinkedHashMap<>();
        for (Map.Entry<String, StringField> stringFieldEntry : stringFields.entrySet()) {
            if (stringFieldEntry.getValue().required())
                required.put(stringFieldEntry.getKey(), stringFieldEntry.getValue());
        }
        if (update) {
            required.put("id", null);
        }
        return required;
    }

    /**
     * Same filter for integers, with no extra id. Like its siblings it calls required() on every
     * value, so a null map value throws NullPointerException here, whereas getSteps and the schema
     * builders skip nulls.
     */
    private Map<String, IntegerField> getRequiredIntegers(Map<String, IntegerField> integerFields) {
        Map<String, IntegerField> required = new LinkedHashMap<>();
        for (Map.Entry<String, IntegerField> entry : integerFields.entrySet()) {
            if (entry.getValue().required()) {
                required.put(entry.getKey(), entry.getValue());
            }
        }
        return required;
    }

    /**
     * Boolean counterpart of getRequiredIntegers, with the same non-null requirement on values.
     */
    private Map<String, BooleanField> getRequiredBooleans(Map<String, BooleanField> booleanFields) {
        Map<String, BooleanField> required = new LinkedHashMap<>();
        for (Map.Entry<String, BooleanField> entry : booleanFields.entrySet()) {
            if (entry.getValue().required()) {
                required.put(entry.getKey(), entry.getValue());
            }
        }
        return required;
    }

    /**
     * Array counterpart of getRequiredIntegers, with the same non-null requirement on values.
     */
    private Map<String, ArrayField> getRequiredArrays(Map<String, ArrayField> arrayFields) {
        Map<String, ArrayField> required = new LinkedHashMap<>();
        for (Map.Entry<String, ArrayField> entry : arrayFields.entrySet()) {
            if (entry.getValue().required()) {
                required.put(entry.getKey(), entry.getValue());
            }
        }
        return required;
    }

    /**
     * Date-time counterpart of getRequiredIntegers, with the same non-null requirement on values.
     */
    private Map<String, DateTimeField> getRequiredDateTimes(Map<String, DateTimeField> dateTimeFields) {
        Map<String, DateTimeField> required = new LinkedHashMap<>();
        for (Map.Entry<String, DateTimeField> dateTimeFieldEntry : dateTimeFields.entrySet()) {
            if (dateTimeFieldEntry.getValue().required())
                required.put(dateTimeFieldEntry.getKey(), dateTimeFieldEntry.getValue());
        }
        return required;
    }

    /**
     * Fills a JUnit class for a call. Its four slots take className, functionName, className and
     * className, giving the class name, FUNCTION_NAME set to the call name, validate plus the
     * class name as the validation name, and the test method name. All field lists are empty, and
     * the test sends the payload from getJsonObject and expects success.
     */
    private String getCallTest(String className, String functionName) {

        String input = "package com.syvilin.structuredpjapi.state.integration.calls;\n" +
                "\n" +
                "import com.syvilin.structuredpjapi.state.integration.ParentStateTest;\n" +
                "import org.json.JSONArray;\n" +
                "import org.json.JSONObject;\n" +
                "import org.junit.jupiter.api.Test;\n" +
                "\n" +
                "import java.util.UUID;\n" +
                "\n" +
                "public class Call%sTest extends ParentStateTest {\n" +
                "\n" +
                "    private static final String FUNCTION_NAME = \"%s\";\n" +
                "\n" +
                "    @Override\n" +
                "    public String getValidateFunctionName() {\n" +
                "        return \"validate%s\";\n" +
                "    }\n" +
                "\n" +
                "    @Override\n" +
                "    public String[] getRequiredRoles() {\n" +
                "        return new String[0];\n" +
                "    }\n" +
                "\n" +
                "    @Override\n" +
                "    public String[] getStrings() {\n" +
                "        return new String[0];\n" +
                "    }\n" +
                "\n" +
                "    @Override\n" +
                "    public String[] getIntegers() {\n" +
                "        return new String[0];\n" +
                "    }\n" +
                "\n" +
                "    @Override\n" +
                "    public String[] getBooleans() {\n" +
                "        return new String[0];\n" +
                "    }\n" +
                "\n" +
                "    @Override\n" +
                "    public String[] getArrays() {\n" +
                "        return new String[0];\n" +
                "    }\n" +
                "\n" +
                "    @Override\n" +
                "    public String[] getDateTimes() {\n" +
                "        return new String[0];\n" +
                "    }\n" +
                "\n" +
                "    @Test\n" +
                "    public void testCall%s_expecting_success() {\n" +
                "        JSONObject stepPayload = getJsonObject();\n" +
                "        expectSuccess(workflowService.instantiateSyncWorkflow(FUNCTION_NAME, stepPayload.toString()).getStatus());\n" +
                "\n" +
                "    }\n" +
                "}\n";

        return String.format(input, className, functionName, className, className);
    }

    /**
     * Each field list in the generated class holds only the required names, as quoted,
     * comma-separated literals. The payload, by contrast, gets a sample value for every non-null
     * field from getSteps, not only the required ones.
     */
    private String getCreateTest(String className, String[] rolesArray, Map<String, StringField> stringFields, Map<String, IntegerField> integerFields, Map<String, BooleanField> booleanFields, Map<String, ArrayField> arrayFields, Map<String, DateTimeField> dateTimeFields) {

        String roles = getArrayProperties(rolesArray);
        String strings = getArrayProperties(getRequiredStrings(stringFields, false).keySet().toArray(new String[0]));
        String integers = getArrayProperties(getRequiredIntegers(integerFields).keySet().toArray(new String[0]));
        String booleans = getArrayProperties(getRequiredBooleans(booleanFields).keySet().toArray(new String[0]));
        String arrays = getArrayProperties(getRequiredArrays(arrayFields).keySet().toArray(new String[0]));
        String dateTimes = getArrayProperties(getRequiredDateTimes(dateTimeFields).keySet().toArray(new String[0]));
        String steps = getSteps(stringFields, integerFields, booleanFields, arrayFields, dateTimeFields);

        String input = "package com.syvilin.structuredpjapi.state.integration.%s;\n" +
                "\n" +
                "import com.syvilin.structuredpjapi.state.integration.ParentStateTest;\n" +
                "import org.json.JSONArray;\n" +
                "import org.json.JSONObject;\n" +
                "import org.junit.jupiter.api.Test;\n" +
                "\n" +
                "import java.util.UUID;\n" +
                "\n" +
                "public class Create%sTest extends ParentStateTest {\n" +
                "\n" +
                "    private static final String FUNCTION_NAME = \"create%s\";\n" +
                "\n" +
                "    @Override\n" +
                "    public String getValidateFunctionName() {\n" +
                "        return \"validateCreate%s\";\n" +
                "    }\n" +
                "\n" +
                "    @Override\n" +
                "    public String[] getRequiredRoles() {\n" +
                "        return new String[]{%s};\n" +
                "    }\n" +
                "\n" +
                "    @Override\n" +
                "    public String[] getStrings() {\n" +
                "        return new String[]{%s};\n" +
                "    }\n" +
                "\n" +
                "    @Override\n" +
                "    public String[] getIntegers() {\n" +
                "        return new String[]{%s};\n" +
                "    }\n" +
                "\n" +
                "    @Override\n" +
                "    public String[] getBooleans() {\n" +
                "        return new String[]{%s};\n" +
                "    }\n" +
                "\n" +
                "    @Override\n" +
                "    public String[] getArrays() {\n" +
                "        return new String[]{%s};\n" +
                "    }\n" +
                "\n" +
                "    @Override\n" +
                "    public String[] getDateTimes() {\n" +
                "        return new String[]{%s};\n" +
                "    }\n" +
                "\n" +
                "    @Test\n" +
                "    public void testCreate%s_expecting_success() {\n" +
                "        String id = String.valueOf(UUID.randomUUID());\n" +
                "        JSONObject stepPayload = getJsonObject();\n" +
                "        add(stepPayload, \"id\", id);\n" +
                "%s\n" +
                "        expectSuccess(workflowService.instantiateSyncWorkflow(FUNCTION_NAME, stepPayload.toString()).getStatus());\n" +
                "\n" +
                "    }\n" +
                "}\n";

        // Twelve slots in template order: the lower-cased package, the class name three times for
        // the class, function and validation names, the six lists, the class name for the test
        // method, and the step lines.
        return String.format(input, className.toLowerCase(Locale.ROOT), className, className, className, roles, strings, integers, booleans, arrays, dateTimes, className, steps);
    }

    /**
     * Like getCreateTest, but the required strings include id. The generated test first inserts an
     * entity of this type through structureService and registers its id for clean-up. It then
     * queries the entity back to read its current version, and sends id and version along with the
     * sample values.
     */
    private String getUpdateTest(String className, String tableName, String[] rolesArray, Map<String, StringField> stringFields, Map<String, IntegerField> integerFields, Map<String, BooleanField> booleanFields, Map<String, ArrayField> arrayFields, Map<String, DateTimeField> dateTimeFields) {
        String roles = getArrayProperties(rolesArray);
        String strings = getArrayProperties(getRequiredStrings(stringFields, true).keySet().toArray(new String[0]));
        String integers = getArrayProperties(getRequiredIntegers(integerFields).keySet().toArray(new String[0]));
        String booleans = getArrayProperties(getRequiredBooleans(booleanFields).keySet().toArray(new String[0]));
        String arrays = getArrayProperties(getRequiredArrays(arrayFields).keySet().toArray(new String[0]));
        String dateTimes = getArrayProperties(getRequiredDateTimes(dateTimeFields).keySet().toArray(new String[0]));
        String steps = getSteps(stringFields, integerFields, booleanFields, arrayFields, dateTimeFields);


        String input = "package com.syvilin.structuredpjapi.state.integration.%s;\n" +
                "\n" +
                "import com.syvilin.structuredpjapi.state.integration.ParentStateTest;\n" +
                "import com.syvilin.common.util.JsonUtils;\n" +
                "import com.syvilin.structure.entity.StructureEntity;\n" +
                "import com.syvilin.testutils.%sUtils;\n" +
                "import org.json.JSONArray;\n" +
                "import org.json.JSONObject;\n" +
                "import org.junit.jupiter.api.Test;\n" +
                "\n" +
                "import java.util.UUID;\n" +
                "\n" +
                "public class Update%sTest extends ParentStateTest {\n" +
                "\n" +
                "    private static final String FUNCTION_NAME = \"update%s\";\n" +
                "    private static final String NOT_THE_REAL_USER = \"not_the_real_user\";\n" +
                "\n" +
                "    @Override\n" +
                "    public String getValidateFunctionName() {\n" +
                "        return \"validateUpdate%s\";\n" +
                "    }\n" +
                "\n" +
                "    @Override\n" +
                "    public String[] getRequiredRoles() {\n" +
                "        return new String[]{%s};\n" +
                "    }\n" +
                "\n" +
                "    @Override\n" +
                "    public String[] getStrings() {\n" +
                "        return new String[]{%s};\n" +
                "    }\n" +
                "\n" +
                "    @Override\n" +
                "    public String[] getIntegers() {\n" +
                "        return new String[]{%s};\n" +
                "    }\n" +
                "\n" +
                "    @Override\n" +
                "    public String[] getBooleans() {\n" +
                "        return new String[]{%s};\n" +
                "    }\n" +
                "\n" +
                "    @Override\n" +
                "    public String[] getArrays() {\n" +
                "       return new String[]{%s};\n" +
                "    }\n" +
                "    @Override\n" +
                "    public String[] getDateTimes() {\n" +
                "       return new String[]{%s};\n" +
                "    }\n" +
                "    private StructureEntity createEntity() throws Exception {\n" +
                "        String json = new %sUtils().getJson();\n" +
                "        JSONObject query = new JSONObject(json);\n" +
                "        JSONObject insert = new JSONObject(\"{}\");\n" +
                "        insert.put(\"type\", \"%s\");\n" +
                "        insert.put(\"query\", query);\n" +
                "        StructureEntity structureEntity = structureService.insert(NOT_THE_REAL_USER, insert);\n" +
                "        cleanUpIds.put(structureEntity.getId(), \"%s\");\n" +
                "        return structureEntity;\n" +
                "    }\n" +
                "    @Test\n" +
                "    public void testUpdate%s_expecting_success() throws Exception {\n" +
                "        final StructureEntity entity = createEntity();\n" +
                "        String app = structureService.queryById(\"%s\", UUID.fromString(entity.getId()), new JSONObject(\"{}\"));\n" +
                "        JSONObject appAsJson = (JSONObject) new JSONArray(new JsonUtils().unmarshall(app)).get(0);\n" +
                "        JSONObject stepPayload = getJsonObject();\n" +
                "        add(stepPayload, \"id\", entity.getId());\n" +
                "        add(stepPayload, \"version\", appAsJson.get(\"version\"));\n" +
                "%s\n" +
                "        expectSuccess(workflowService.instantiateSyncWorkflow(FUNCTION_NAME, stepPayload.toString()).getStatus());\n" +
                "        }\n" +
                "\n" +
                "}\n";
        // Seventeen slots in template order. The table name fills both the insert type and the
        // queryById type, while its lower-cased form is the value stored with the new id in
        // cleanUpIds.
        return String.format(input, className.toLowerCase(Locale.ROOT), className, className, className, className, roles, strings, integers, booleans, arrays, dateTimes, className, tableName, tableName.toLowerCase(Locale.ROOT), className, tableName, steps);
    }

    /**
     * The generated test counts rows of the type with the new id before and after the delete call,
     * expecting "1" then "0", and fails at once on a status containing FAILED. Its count query is
     * Java source that builds a JSON string inside this Java string, which is why its quotes
     * appear triple-escaped.
     */
    private String getDeleteTest(String className, String tableName, String[] rolesArray) {

        String roles = getArrayProperties(rolesArray);
        String input = "package com.syvilin.structuredpjapi.state.integration.%s;\n" +
                "\n" +
                "import com.syvilin.structuredpjapi.state.integration.ParentStateTest;\n" +
                "import com.syvilin.structure.entity.StructureEntity;\n" +
                "import com.syvilin.testutils.%sUtils;\n" +
                "import org.json.JSONObject;\n" +
                "import org.junit.jupiter.api.Test;\n" +
                "\n" +
                "import static org.junit.jupiter.api.Assertions.assertEquals;\n" +
                "import static org.junit.jupiter.api.Assertions.fail;\n" +
                "\n" +
                "public class Delete%sTest extends ParentStateTest {\n" +
                "\n" +
                "    private static final String FUNCTION_NAME = \"delete%s\";\n" +
                "    private static final String NOT_THE_REAL_USER = \"not_the_real_user\";\n" +
                "\n" +
                "    @Override\n" +
                "    public String getValidateFunctionName() {\n" +
                "        return \"validateDelete%s\";\n" +
                "    }\n" +
                "\n" +
                "    @Override\n" +
                "    public String[] getRequiredRoles() {\n" +
                "        return new String[]{%s};\n" +
                "    }\n" +
                "\n" +
                "    @Override\n" +
                "    public String[] getStrings() {\n" +
                "        return new String[]{\"id\"};\n" +
                "    }\n" +
                "\n" +
                "    @Override\n" +
                "    public String[] getIntegers() {\n" +
                "        return new String[0];\n" +
                "    }\n" +
                "\n" +
                "    @Override\n" +
                "    public String[] getBooleans() {\n" +
                "        return new String[0];\n" +
                "    }\n" +
                "\n" +
                "    @Override\n" +
                "    public String[] getArrays() {\n" +
                "        return new String[0];\n" +
                "    }\n" +
                "\n" +
                "    @Override\n" +
                "    public String[] getDateTimes() {\n" +
                "        return new String[0];\n" +
                "    }\n" +
                "\n" +
                "    private StructureEntity createEntity() throws Exception {\n" +
                "        String json = new %sUtils().getJson();\n" +
                "        JSONObject query = new JSONObject(json);\n" +
                "        JSONObject insert = new JSONObject(\"{}\");\n" +
                "        insert.put(\"type\", \"%s\");\n" +
                "        insert.put(\"query\", query);\n" +
                "        StructureEntity structureEntity = structureService.insert(NOT_THE_REAL_USER, insert);\n" +
                "        cleanUpIds.put(structureEntity.getId(), \"%s\");\n" +
                "        return structureEntity;\n" +
                "    }\n" +
                "    @Test\n" +
                "    public void testDelete%s_expecting_success() throws Exception {\n" +
                "\n" +
                "        final StructureEntity entity = createEntity();\n" +
                "\n" +
                "        JSONObject query = new JSONObject(\"{\\n\" +\n" +
                "                \"  \\\"type\\\": \\\"%s\\\",\\n\" +\n" +
                "                \"  \\\"count\\\" : true,\\n\" +\n" +
                "                \"  \\\"criteria\\\": [\\n\" +\n" +
                "                \"    {\\n\" +\n" +
                "                \"      \\\"member\\\": \\\"$.id\\\",\\n\" +\n" +
                "                \"      \\\"type\\\": \\\"eq\\\",\\n\" +\n" +
                "                \"      \\\"string\\\": true,\\n\" +\n" +
                "                \"      \\\"value\\\": \\\"\" + entity.getId() + \"\\\"\\n\" +\n" +
                "                \"    }\\n\" +\n" +
                "                \"  ]\\n\" +\n" +
                "                \"}\");\n" +
                "\n" +
                "        String existingEntity = structureService.query(query, \"\");\n" +
                "        assertEquals(\"1\", existingEntity);\n" +
                "\n" +
                "\n" +
                "        JSONObject json = getJsonObject(\"ADMIN\");\n" +
                "        add(json, \"id\", entity.getId());\n" +
                "        String result = workflowService.instantiateSyncWorkflow(FUNCTION_NAME, json.toString()).getStatus();\n" +
                "        if (result.contains(\"FAILED\")) {\n" +
                "            fail(result);\n" +
                "        }\n" +
                "\n" +
                "        final String deletedEntity = structureService.query(query, \"\");\n" +
                "        assertEquals(\"0\", deletedEntity);\n" +
                "\n" +
                "    }\n" +
                "}\n";
        // Eleven slots: the lower-cased package, the class name for the Utils import, class,
        // function and validation names, the role list, the class name again for Utils, the table
        // name as type, its lower-cased form for cleanUpIds, the class name for the test method,
        // and the table name as the query type.
        return String.format(input, className.toLowerCase(Locale.ROOT), className, className, className, className, roles, className, tableName, tableName.toLowerCase(Locale.ROOT), className, tableName);
    }

    /**
     * Produces an empty subclass of the create test under the awsonprem package, adding only
     * Spring Boot test settings: a defined port and a fixed list of active profiles. The five
     * slots are the lower-cased name twice, for the package and the import, then the class name
     * three times.
     */
    private String getCreateAWSOnPremTest(String className) {

        String input = "package com.syvilin.structuredpjapi.state.integration.awsonprem.%s;\n" +
                "\n" +
                "\n" +
                "import com.syvilin.StructureApplication;\n" +
                "import com.syvilin.structuredpjapi.state.integration.%s.Create%sTest;\n" +
                "import org.springframework.boot.test.context.SpringBootTest;\n" +
                "import org.springframework.test.context.ActiveProfiles;\n" +
                "\n" +
                "@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, classes = StructureApplication.class)\n" +
                "@ActiveProfiles({\"test\", \"WORKFLOW_AWS_ON_PREM\", \"SETTING_DATABASE\", \"FILE_STORAGE_FILE\", \"WAREHOUSE_AWS_MYSQL\", \"SMS_AWS_SNS\", \"MEETING_AZURE\", \"INTEGRATION_NONE\", \"INTEGRATION_NONE\"})\n" +
                "public class AWSOnPremiseCreate%sTest extends Create%sTest {\n" +
                "}\n";
        return String.format(input, className.toLowerCase(Locale.ROOT), className.toLowerCase(Locale.ROOT), className, className, className);
    }


    /**
     * Same shape and the same five slots as the create variant, extending the update test instead.
     */
    private String getUpdateAWSOnPremTest(String className) {

        String input = "package com.syvilin.structuredpjapi.state.integration.awsonprem.%s;\n" +
                "\n" +
                "\n" +
                "import com.syvilin.StructureApplication;\n" +
                "import com.syvilin.structuredpjapi.state.integration.%s.Update%sTest;\n" +
                "import org.springframework.boot.test.context.SpringBootTest;\n" +
                "import org.springframework.test.context.ActiveProfiles;\n" +
                "\n" +
                "@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, classes = StructureApplication.class)\n" +
                "@ActiveProfiles({\"test\", \"WORKFLOW_AWS_ON_PREM\", \"SETTING_DATABASE\", \"FILE_STORAGE_FILE\", \"WAREHOUSE_AWS_MYSQL\", \"SMS_AWS_SNS\", \"MEETING_AZURE\", \"INTEGRATION_NONE\", \"INTEGRATION_NONE\"})\n" +
                "public class AWSOnPremiseUpdate%sTest extends Update%sTest {\n" +
                "}\n";
        return String.format(input, className.toLowerCase(Locale.ROOT), className.toLowerCase(Locale.ROOT), className, className, className);
    }

    /**
     * Call variant: the package is fixed, so there are only three slots, all filled with the class
     * name.
     */
    private String getCallAWSOnPremTest(String className) {

        String input = "package com.syvilin.structuredpjapi.state.integration.awsonprem.calls;\n" +
                "\n" +
                "\n" +
                "import com.syvilin.StructureApplication;\n" +
                "import com.syvilin.structuredpjapi.state.integration.calls.Call%sTest;\n" +
                "import org.springframework.boot.test.context.SpringBootTest;\n" +
                "import org.springframework.test.context.ActiveProfiles;\n" +
                "\n" +
                "@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, classes = StructureApplication.class)\n" +
                "@ActiveProfiles({\"test\", \"WORKFLOW_AWS_ON_PREM\", \"SETTING_DATABASE\", \"FILE_STORAGE_FILE\", \"WAREHOUSE_AWS_MYSQL\", \"SMS_AWS_SNS\", \"MEETING_AZURE\", \"INTEGRATION_NONE\", \"INTEGRATION_NONE\"})\n" +
                "public class AWSOnPremiseCall%sTest extends Call%sTest {\n" +
                "}\n";
        return String.format(input, className, className, className);
    }


    /**
     * Same shape and the same five slots as the create variant, extending the delete test instead.
     */
    private String getDeleteAWSOnPremTest(String className) {

        String input = "package com.syvilin.structuredpjapi.state.integration.awsonprem.%s;\n" +
                "\n" +
                "\n" +
                "import com.syvilin.StructureApplication;\n" +
                "import com.syvilin.structuredpjapi.state.integration.%s.Delete%sTest;\n" +
                "import org.springframework.boot.test.context.SpringBootTest;\n" +
                "import org.springframework.test.context.ActiveProfiles;\n" +
                "\n" +
                "@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, classes = StructureApplication.class)\n" +
                "@ActiveProfiles({\"test\", \"WORKFLOW_AWS_ON_PREM\", \"SETTING_DATABASE\", \"FILE_STORAGE_FILE\", \"WAREHOUSE_AWS_MYSQL\", \"SMS_AWS_SNS\", \"MEETING_AZURE\", \"INTEGRATION_NONE\", \"INTEGRATION_NONE\"})\n" +
                "public class AWSOnPremiseDelete%sTest extends Delete%sTest {\n" +
                "}\n";
        return String.format(input, className.toLowerCase(Locale.ROOT), className.toLowerCase(Locale.ROOT), className, className, className);
    }

    /**
     * Builds the Terraform resource for a STANDARD Step Functions machine with two states. The
     * first runs the validateCreate machine for this type as a nested synchronous execution and
     * stores its output under $.input. The second posts to /structure/insert through API Gateway
     * with the user name, type, workflow, field definitions, insertText, the optional warehouse
     * fragment and the mapped query fields.
     */
    private String getCreateMethod(String className, String tableName, boolean warehouse, String insertText, Map<String, StringField> stringFields, Map<String, IntegerField> integerFields, Map<String, BooleanField> booleanFields, Map<String, ArrayField> arrayFields, Map<String, DateTimeField> dateTimeFields) {
        String properties = getProperties(stringFields, integerFields, booleanFields, arrayFields, dateTimeFields);

        String input = "resource \"aws_sfn_state_machine\" \"create%s\" {\n" +
                "  name       = \"${var.environment}_create%s\"\n" +
                "  role_arn   = aws_iam_role.step_function_role.arn\n" +
                "  type       = \"STANDARD\"\n" +
                "  definition = <<EOF\n" +
                " {\n" +
                "   \"Comment\": \"A description of my state machine\",\n" +
                "   \"StartAt\": \"Validate Create %s\",\n" +
                "   \"States\": {\n" +
                "     \"Validate Create %s\": {\n" +
                "       \"Type\": \"Task\",\n" +
                "       \"Resource\": \"arn:aws:states:::states:startExecution.sync\",\n" +
                "       \"Parameters\": {\n" +
                "         \"StateMachineArn\": \"arn:aws:states:ap-southeast-2:123456789012:stateMachine:${var.environment}_validateCreate%s\",\n" +
                "         \"Input\": {\n" +
                "           \"NeedCallback \": true,\n" +
                "           \"query.$\": \"$.query\",\n" +
                "           \"AWS_STEP_FUNCTIONS_STARTED_BY_EXECUTION_ID.$\": \"$$.Execution.Id\"\n" +
                "         }\n" +
                "       },\n" +
                "       \"Next\": \"Save %s\",\n" +
                "       \"ResultPath\": \"$.input.validateCreate%s\"\n" +
                "     },\n" +
                "     \"Save %s\": {\n" +
                "       \"Type\": \"Task\",\n" +
                "       \"ResultPath\": \"$.input.save%s\",\n" +
                "       \"Resource\": \"arn:aws:states:::apigateway:invoke\",\n" +
                "       \"Parameters\": {\n" +
                "         \"ApiEndpoint\": \"${var.structureEndpoint}\",\n" +
                "         \"Path\": \"/structure/insert\",\n" +
                "         \"Method\": \"POST\",\n" +
                "         \"Headers\": {\n" +
                "           \"Content-Type\": [\n" +
                "             \"application/json\"\n" +
                "           ]\n" +
                "         },\n" +
                "         \"RequestBody\": {\n" +
                "           \"username.$\": \"$.query.authorization.username\",\n" +
                "           \"type\": \"%s\",\n" +
                "           \"workflow\": \"create%s\",\n" +
                "           \"properties\": {\n" +
                "%s" +
                "}\n" +
                "\t\t\t},\n" +
                "%s" +
                "           %s\n" +
                "           \"query\": {\n " +
                "%s \n" +
                "           }\n" +
                "         },\n" +
                "         \"AuthType\": \"IAM_ROLE\"\n" +
                "       },\n" +
                "       \"End\": true\n" +
                "     }\n" +
                "   }\n" +
                " }\n" +
                " EOF\n}";
        // Fifteen slots: the class name nine times for resource, machine and state names and
        // links, then the table name as type, the class name as workflow, the properties block,
        // insertText verbatim, the warehouse fragment and the insert field lines.
        // ${var.environment} passes through untouched for Terraform, because String.format acts
        // only on %.
        return String.format(input, className, className, className, className, className, className, className, className, className, tableName, className, properties, insertText, getWarehouseProperties(warehouse, stringFields, integerFields, booleanFields, arrayFields, dateTimeFields), getInsertProperties(true, stringFields, integerFields, booleanFields, arrayFields, dateTimeFields));
    }

    /**
     * Returns an empty string when warehouse is off; otherwise a JSON fragment ending in a comma,
     * so the template line after it continues the object. Example: a string field code marked
     * warehousePrimary and an integer field rank marked primary give "warehouse": true,
     * "primaryUpdates":["code","rank"], with the trailing comma.
     */
    private String getWarehouseProperties(boolean warehouse, Map<String, StringField> stringFields, Map<String, IntegerField> integerFields, Map<String, BooleanField> booleanFields, Map<String, ArrayField> arrayFields, Map<String, DateTimeField> dateTimeFields) {

        if (!warehouse) {
            return "";
        }

        StringBuilder result = new StringBuilder("\"warehouse\": true, \"primaryUpdates\":[");

        // A null stringFields, as passed by getDeleteMethod, yields an empty primaryUpdates list.
        // The other maps are read only when stringFields is non-null, so they must then be
        // non-null too. Strings are tested with warehousePrimary, all other types with primary.
        if (stringFields != null) {
            stringFields.forEach((key, value) -> {
                if (value != null && value.warehousePrimary()) {
                    result.append("\"").append(key).append("\",");
                }
            });
            integerFields.forEach((key, value) -> {
                if (value != null && value.primary()) {
                    result.append("\"").append(key).append("\",");
                }
            });
            booleanFields.forEach((key, value) -> {
                if (value != null && value.primary()) {
                    result.append("\"").append(key).append("\",");
                }
            });
            arrayFields.forEach((key, value) -> {
                if (value != null && value.primary()) {
                    result.append("\"").append(key).append("\",");
                }
            });
            dateTimeFields.forEach((key, value) -> {
                if (value != null && value.primary()) {
                    result.append("\"").append(key).append("\",");
                }
            });

            // Every appended key ends in a comma, so the last one is cut before the list is
            // closed. With nothing appended the builder still ends in [, and only ], is added,
            // giving an empty list.
            if (result.toString().endsWith("[")) {
                return result + "],";
            } else {
                return result.substring(0, result.length() - 1) + "],";
            }
        } else {
            return result + "],";
        }
    }

    /**
     * Builds request-body field lines of the form "key.$": "$.query.key", so the state machine
     * copies each value from the incoming query. With insert, every non-association string is
     * mapped, or set to its fixed createValue when one is given; without insert, only updateable
     * fields are mapped. Association strings are never mapped as fields. On insert they become
     * type and id entries in an associations list, and on update they switch on the embeddedDelete
     * and embeddedAdd lines.
     */
    private String getInsertProperties(boolean insert, Map<String, StringField> stringFields, Map<String, IntegerField> integerFields, Map<String, BooleanField> booleanFields, Map<String, ArrayField> arrayFields, Map<String, DateTimeField> dateTimeFields) {
        StringBuilder result = new StringBuilder();
        StringBuilder associations = new StringBuilder("\t\t\t\"associations\": [");
        // A one-element array lets the lambda set the flag, because a local variable captured by a
        // lambda must be effectively final.
        Boolean[] hasAssociations = {false};
        stringFields.forEach((key, value) -> {
            if (value != null && !value.association()) {
                if (insert) {
                    // createValue must be non-null, since isEmpty is called on it; an empty value
                    // means the field is copied from the query instead.
                    if (value.createValue().isEmpty()) {
                        result.append("\t\t\t\"").append(key).append(".$\": \"$.query.").append(key).append("\",\n");
                    } else {
                        result.append("\t\t\t\"").append(key).append("\": \"").append(value.createValue()).append("\",\n");
                    }
                } else {
                    if (value.updateable())
                        result.append("\t\t\t\"").append(key).append(".$\": \"$.query.").append(key).append("\",\n");
                }
            } else if (value != null) {
                // Any non-null association string sets the flag on both insert and update,
                // although only insert builds list entries from it.
                hasAssociations[0] = true;
                if (insert) {
                    associations.append("\n\t\t\t\t{\n\t\t\t\t\t\"type\": \"").append(value.description()).append("\",\n\t\t\t\t\t\"id.$\": \"$.query.").append(key).append("\"\n\t\t\t\t},");
                }
            }
        });

        // Drops the last character and closes the list. With no associations the builder holds
        // only the 20-character header: the [ is dropped and ] added, so it stays at 20. One entry
        // makes it far longer, which the > 25 test below relies on.
        String associationsString = associations.substring(0, associations.length() - 1) + "]";

        integerFields.forEach((key, value) -> {
            if (value != null) {
                if (insert) {
                    result.append("\t\t\t\"").append(key).append(".$\": \"$.query.").append(key).append("\",\n");
                } else {
                    if (value.updateable())
                        result.append("\t\t\t\"").append(key).append(".$\": \"$.query.").append(key).append("\",\n");
                }
            }
        });

        booleanFields.forEach((key, value) -> {
            if (value != null) {
                if (insert) {
                    result.append("\t\t\t\"").append(key).append(".$\": \"$.query.").append(key).append("\",\n");
                } else {
                    if (value.updateable())
                        result.append("\t\t\t\"").append(key).append(".$\": \"$.query.").append(key).append("\",\n");
                }
            }
        });

        arrayFields.forEach((key, value) -> {
            if (value != null) {
                if (insert) {
                    result.append("\t\t\t\"").append(key).append(".$\": \"$.query.").append(key).append("\",\n");
                } else {
                    if (value.updateable())
                        result.append("\t\t\t\"").append(key).append(".$\": \"$.query.").append(key).append("\",\n");
                }
            }
        });
        dateTimeFields.forEach((key, value) -> {
            if (value != null) {
                if (insert) {
                    result.append("\t\t\t\"").append(key).append(".$\": \"$.query.").append(key).append("\",\n");
                } else {
                    if (value.updateable())
                        result.append("\t\t\t\"").append(key).append(".$\": \"$.query.").append(key).append("\",\n");
                }
            }
        });


        // There are three endings. An insert with associations appends the list after the last
        // field line, whose trailing comma and newline act as separator. An update with
        // associations appends the embedded lines instead. Otherwise the final comma and newline,
        // 2 characters, are cut. An insert whose only strings are associations therefore yields
        // the list alone.
        if (insert && associationsString.length() > 25) {
            result.append(associationsString);
        } else {
            if (hasAssociations[0]) {
                result.append("\t\t\t\"embeddedDelete.$\": \"$.query.embeddedDelete\",\n" +
                        "\t\t\t\"embeddedAdd.$\": \"$.query.embeddedAdd\"");
            } else if (result.length() > 0) {
                result.setLength(result.length() - 2);
            }
        }
        return result.toString();
    }


    /**
     * Builds an EXPRESS machine in two steps. It first posts the required roles and the caller's
     * roles to /structure/hasAnyRole, then posts the query with a draft-04 JSON schema to
     * /structure/validate. The schema takes properties from getProperties, required names from
     * getRequiredProperties without update, and unique names from getUniqueProperties. The role
     * list goes inside a JSON array, so no roles gives an empty array.
     */
    private String getValidateCreateMethod(String className, String tableName, String[] rolesArray, Map<String, StringField> stringFields, Map<String, IntegerField> integerFields, Map<String, BooleanField> booleanFields, Map<String, ArrayField> arrayFields, Map<String, DateTimeField> dateTimeFields) {
        String properties = getProperties(stringFields, integerFields, booleanFields, arrayFields, dateTimeFields);
        String required = getRequiredProperties(stringFields, integerFields, booleanFields, arrayFields, dateTimeFields, false);
        String unique = getUniqueProperties(stringFields, integerFields);
        String roles = getArrayProperties(rolesArray);
        String input = "resource \"aws_sfn_state_machine\" \"validateCreate%s\" {\n" +
                "  name       = \"${var.environment}_validateCreate%s\"\n" +
                "  role_arn   = aws_iam_role.step_function_role.arn\n" +
                "  type       = \"EXPRESS\"\n" +
                "  definition = <<EOF\n" +
                " {\n" +
                "   \"Comment\": \"Check the Users Roles\",\n" +
                "   \"StartAt\": \"Check User Role\",\n" +
                "   \"States\": {\n" +
                "     \"Check User Role\": {\n" +
                "       \"Type\": \"Task\", \"ResultPath\": \"$.input.checkAuthorization\",\n" +
                "       \"Resource\": \"arn:aws:states:::apigateway:invoke\",\n" +
                "       \"Parameters\": {\n" +
                "         \"ApiEndpoint\": \"${var.structureEndpoint}\",\n" +
                "         \"Path\": \"/structure/hasAnyRole\",\n" +
                "         \"Method\": \"POST\",\n" +
                "         \"Headers\": {\n" +
                "           \"Content-Type\": [\n" +
                "             \"application/json\"\n" +
                "           ]\n" +
                "         },\n" +
                "         \"RequestBody\": {\n" +
                "           \"requiredRoles\": [\n" +
                "             %s\n" +
                "           ],\n" +
                "           \"userRoles.$\": \"$.query.authorization.roles\"\n" +
                "         },\n" +
                "         \"AuthType\": \"IAM_ROLE\"\n" +
                "       },\n" +
                "       \"Next\": \"Validate JSON\"\n" +
                "     },\n" +
                "     \"Validate JSON\": {\n" +
                "       \"Type\": \"Task\", \"ResultPath\": \"$.input.validateJson\",\n" +
                "       \"Resource\": \"arn:aws:states:::apigateway:invoke\",\n" +
                "       \"Parameters\": {\n" +
                "         \"ApiEndpoint\": \"${var.structureEndpoint}\",\n" +
                "         \"Method\": \"POST\",\n" +
                "         \"Path\": \"/structure/validate\",\n" +
                "         \"Headers\": {\n" +
                "           \"Content-Type\": [\n" +
                "             \"application/json\"\n" +
                "           ]\n" +
                "         },\n" +
                "         \"RequestBody\": {\n" +
                "           \"type\": \"%s\",\n" +
                "           \"workflow\": \"validateCreate%s\",\n" +
                "           \"query.$\": \"$.query\",\n" +
                "           \"schema\": {\n" +
                "             \"$schema\": \"http://json-schema.org/draft-04/schema#\",\n" +
                "             \"title\": \"validateCreate%s\",\n" +
                "             \"description\": \"validateCreate%s\",\n" +
                "             \"type\": \"object\",\n" +
                "             \"properties\": {\n" +
                "%s" +
                "}\n" +
                "             },\n" +
                "             \"required\": [%s],\n" +
                "             \"unique\": [%s]\n" +
                "           }\n" +
                "         },\n" +
                "         \"AuthType\": \"IAM_ROLE\"\n" +
                "       },\n" +
                "       \"End\": true\n" +
                "     }\n" +
                "   }\n" +
                " }\n" +
                "   EOF\n" +
                "}";


        // Ten slots: the class name for the resource and machine name, the role list, the table
        // name as type, the class name for workflow, title and description, then properties,
        // required and unique.
        return String.format(input, className, className, roles, tableName, className, className, className, properties, required, unique);


    }

    /**
     * The same role check and schema check as the create validator, but named after callName
     * rather than a type. Only the Terraform resource and machine names use the capitalised form;
     * type, workflow, title and description use callName as given.
     */
    private String getValidateCallMethod(String className, String callName, String[] rolesArray, Map<String, StringField> stringFields, Map<String, IntegerField> integerFields, Map<String, BooleanField> booleanFields, Map<String, ArrayField> arrayFields, Map<String, DateTimeField> dateTimeFields) {
        String properties = getProperties(stringFields, integerFields, booleanFields, arrayFields, dateTimeFields);
        String required = getRequiredProperties(stringFields, integerFields, booleanFields, arrayFields, dateTimeFields, false);
        String unique = getUniqueProperties(stringFields, integerFields);
        String roles = getArrayProperties(rolesArray);
        String input = "resource \"aws_sfn_state_machine\" \"validate%s\" {\n" +
                "  name       = \"${var.environment}_validate%s\"\n" +
                "  role_arn   = aws_iam_role.step_function_role.arn\n" +
                "  type       = \"EXPRESS\"\n" +
                "  definition = <<EOF\n" +
                " {\n" +
                "   \"Comment\": \"Check the Users Roles\",\n" +
                "   \"StartAt\": \"Check User Role\",\n" +
                "   \"States\": {\n" +
                "     \"Check User Role\": {\n" +
                "       \"Type\": \"Task\", \"ResultPath\": \"$.input.checkAuthorization\",\n" +
                "       \"Resource\": \"arn:aws:states:::apigateway:invoke\",\n" +
                "       \"Parameters\": {\n" +
                "         \"ApiEndpoint\": \"${var.structureEndpoint}\",\n" +
                "         \"Path\": \"/structure/hasAnyRole\",\n" +
                "         \"Method\": \"POST\",\n" +
                "         \"Headers\": {\n" +
                "           \"Content-Type\": [\n" +
                "             \"application/json\"\n" +
                "           ]\n" +
                "         },\n" +
                "         \"RequestBody\": {\n" +
                "           \"requiredRoles\": [\n" +
                "             %s\n" +
                "           ],\n" +
                "           \"userRoles.$\": \"$.query.authorization.roles\"\n" +
                "         },\n" +
                "         \"AuthType\": \"IAM_ROLE\"\n" +
                "       },\n" +
                "       \"Next\": \"Validate JSON\"\n" +
                "     },\n" +
                "     \"Validate JSON\": {\n" +
                "       \"Type\": \"Task\", \"ResultPath\": \"$.input.validateJson\",\n" +
                "       \"Resource\": \"arn:aws:states:::apigateway:invoke\",\n" +
                "       \"Parameters\": {\n" +
                "         \"ApiEndpoint\": \"${var.structureEndpoint}\",\n" +
                "         \"Method\": \"POST\",\n" +
                "         \"Path\": \"/structure/validate\",\n" +
                "         \"Headers\": {\n" +
                "           \"Content-Type\": [\n" +
                "             \"application/json\"\n" +
                "           ]\n" +
                "         },\n" +
                "         \"RequestBody\": {\n" +
                "           \"type\": \"%s\",\n" +
                "           \"workflow\": \"%s\",\n" +
                "           \"query.$\": \"$.query\",\n" +
                "           \"schema\": {\n" +
                "             \"$schema\": \"http://json-schema.org/draft-04/schema#\",\n" +
                "             \"title\": \"%s\",\n" +
                "             \"description\": \"%s\",\n" +
                "             \"type\": \"object\",\n" +
                "             \"properties\": {\n" +
                "%s" +
                "}\n" +
                "             },\n" +
                "             \"required\": [%s],\n" +
                "             \"unique\": [%s]\n" +
                "           }\n" +
                "         },\n" +
                "         \"AuthType\": \"IAM_ROLE\"\n" +
                "       },\n" +
                "       \"End\": true\n" +
                "     }\n" +
                "   }\n" +
                " }\n" +
                "   EOF\n" +
                "}";

        // Upper-cases only the first character, so submitOrder becomes SubmitOrder; an empty
        // callName throws StringIndexOutOfBoundsException here.
        String callNameUpper = callName.substring(0,1).toUpperCase() + callName.substring(1);
        // Ten slots: the capitalised name twice, the role list, callName four times, then
        // properties, required and unique.
        return String.format(input, callNameUpper, callNameUpper, roles, callName, callName, callName, callName, properties, required, unique);


    }


    /**
     * Differs from the create validator in three ways. It passes $.query.id as updateId. Its
     * schema declares id, a non-empty string, and version, an integer, ahead of the generated
     * properties. Its required list comes from getRequiredProperties with update set, so
     * association strings are left out and id is added.
     */
    private String getValidateUpdateMethod(String className, String tableName, String[] rolesArray, Map<String, StringField> stringFields, Map<String, IntegerField> integerFields, Map<String, BooleanField> booleanFields, Map<String, ArrayField> arrayFields, Map<String, DateTimeField> dateTimeFields) {
        String properties = getProperties(stringFields, integerFields, booleanFields, arrayFields, dateTimeFields);
        String required = getRequiredProperties(stringFields, integerFields, booleanFields, arrayFields, dateTimeFields, true);
        String unique = getUniqueProperties(stringFields, integerFields);
        String roles = getArrayProperties(rolesArray);

        String input = "resource \"aws_sfn_state_machine\" \"validateUpdate%s\" {\n" +
                "  name       = \"${var.environment}_validateUpdate%s\"\n" +
                "  role_arn   = aws_iam_role.step_function_role.arn\n" +
                "  type       = \"EXPRESS\"\n" +
                "  definition = <<EOF\n" +
                "{\n" +
                "  \"Comment\": \"A description of my state machine\",\n" +
                "  \"StartAt\": \"Check User Role\",\n" +
                "  \"States\": {\n" +
                "    \"Check User Role\": {\n" +
                "      \"Type\": \"Task\", \"ResultPath\": \"$.input.checkAuthorization\",\n" +
                "      \"Resource\": \"arn:aws:states:::apigateway:invoke\",\n" +
                "      \"Parameters\": {\n" +
                "        \"ApiEndpoint\": \"${var.structureEndpoint}\",\n" +
                "        \"Path\": \"/structure/hasAnyRole\",\n" +
                "        \"Method\": \"POST\",\n" +
                "        \"Headers\": {\n" +
                "          \"Content-Type\": [\n" +
                "            \"application/json\"\n" +
                "          ]\n" +
                "        },\n" +
                "        \"RequestBody\": {\n" +
                "           \"requiredRoles\": [\n" +
                "             %s\n" +
                "           ],\n" +
                "           \"userRoles.$\": \"$.query.authorization.roles\"\n" +
                "         },\n" +
                "         \"AuthType\": \"IAM_ROLE\"\n" +
                "      },\n" +
                "      \"Next\": \"Validate JSON\"\n" +
                "    },\n" +
                "    \"Validate JSON\": {\n" +
                "      \"Type\": \"Task\", \"ResultPath\": \"$.input.validateJson\",\n" +
                "      \"Resource\": \"arn:aws:states:::apigateway:invoke\",\n" +
                "      \"Parameters\": {\n" +
                "        \"ApiEndpoint\": \"${var.structureEndpoint}\",\n" +
                "        \"Method\": \"POST\",\n" +
                "        \"Path\": \"/structure/validate\",\n" +
                "        \"Headers\": {\n" +
                "          \"Content-Type\": [\n" +
                "            \"application/json\"\n" +
                "          ]\n" +
                "        },\n" +
                "        \"RequestBody\": {\n" +
                "          \"type\": \"%s\",\n" +
                "          \"updateId.$\": \"$.query.id\",\n" +
                "          \"workflow\": \"validateUpdate%s\",\n" +
                "          \"query.$\": \"$.query\",\n" +
                "          \"schema\": {\n" +
                "            \"$schema\": \"http://json-schema.org/draft-04/schema#\",\n" +
                "            \"title\": \"validateUpdate%s\",\n" +
                "            \"description\": \"validateUpdate%s\",\n" +
                "            \"type\": \"object\",\n" +
                "              \"properties\": {\n" +
                "             \"id\": {\n" +
                "                \"description\": \"id\",\n" +
                "                \"type\": \"string\",\"minLength\":1\n" +
                "              },\n" +
                "              \"version\": {\n" +
                "                \"description\": \"version\",\n" +
                "                \"type\": \"integer\"\n" +
                "              },\n" +
                "%s\n" +
                "              }\n" +
                "            },\n" +
                "            \"required\": [%s],\n" +
                "            \"unique\": [%s]\n" +
                "          }\n" +
                "        },\n" +
                "        \"AuthType\": \"IAM_ROLE\"\n" +
                "      },\n" +
                "      \"End\": true\n" +
                "    }\n" +
                "  }\n" +
                "}\n" +
                "  EOF\n}";

        // The same ten slots in the same order as the create validator.
        return String.format(input, className, className, roles, tableName, className, className, className, properties, required, unique);


    }

    /**
     * Builds the STANDARD update machine. It first runs the validateUpdate machine for this type
     * as a nested synchronous execution. It then posts to /structure/update with the type, field
     * definitions, the optional warehouse fragment, and the id and version from the query. It also
     * sends a query object holding id plus the lines from getInsertProperties without insert,
     * which keeps only updateable fields and turns associations into the embedded lines.
     */
    private String getUpdateMethod(String className, String tableName, boolean warehouse, Map<String, StringField> stringFields, Map<String, IntegerField> integerFields, Map<String, BooleanField> booleanFields, Map<String, ArrayField> arrayFields, Map<String, DateTimeField> dateTimeFields) {
        String properties = getProperties(stringFields, integerFields, booleanFields, arrayFields, dateTimeFields);

        String input = "resource \"aws_sfn_state_machine\" \"update%s\" {\n" +
                "  name       = \"${var.environment}_update%s\"\n" +
                "  role_arn   = aws_iam_role.step_function_role.arn\n" +
                "  type       = \"STANDARD\"\n" +
                "  definition = <<EOF\n" +
                "{\n" +
                "  \"Comment\": \"A description of my state machine\",\n" +
                "  \"StartAt\": \"Validate Update %s\",\n" +
                "  \"States\": {\n" +
                "    \"Validate Update %s\": {\n" +
                "      \"Type\": \"Task\",\n" +
                "      \"Resource\": \"arn:aws:states:::states:startExecution.sync\",\n" +
                "      \"Parameters\": {\n" +
                "        \"StateMachineArn\": \"arn:aws:states:ap-southeast-2:123456789012:stateMachine:${var.environment}_validateUpdate%s\",\n" +
                "        \"Input\": {\n" +
                "          \"NeedCallback \": true,\n" +
                "          \"query.$\": \"$.query\",\n" +
                "          \"AWS_STEP_FUNCTIONS_STARTED_BY_EXECUTION_ID.$\": \"$$.Execution.Id\"\n" +
                "        }\n" +
                "      },\n" +
                "      \"Next\": \"Update %s\",\n" +
                "      \"ResultPath\": \"$.input.validateUpdate%s\"\n" +
                "    },\n" +
                "    \"Update %s\": {\n" +
                "      \"Type\": \"Task\",\n" +
                "      \"Resource\": \"arn:aws:states:::apigateway:invoke\",\n" +
                "      \"Parameters\": {\n" +
                "        \"ApiEndpoint\": \"${var.structureEndpoint}\",\n" +
                "        \"Path\": \"/structure/update\",\n" +
                "        \"Method\": \"POST\",\n" +
                "        \"Headers\": {\n" +
                "          \"Content-Type\": [\n" +
                "            \"application/json\"\n" +
                "          ]\n" +
                "        },\n" +
                "        \"RequestBody\": {\n" +
                "          \"username.$\": \"$.query.authorization.username\",\n" +
                "          \"type\": \"%s\",\n" +
                "          \"properties\": {\n" +
                "%s" +
                "}\n" +
                "\t\t\t},\n" +
                "           %s\n" +
                "           \"id.$\": \"$.query.id\",\n" +
                "           \"version.$\": \"$.query.version\",\n" +
                "           \"query\": {\n" +
                "            \"id.$\": \"$.query.id\",\n" +
                "%s\n" +
                "            }\n" +
                "        },\n" +
                "        \"AuthType\": \"IAM_ROLE\"\n" +
                "      },\n" +
                "      \"End\": true\n" +
                "    }\n" +
                "  }\n" +
                "}\n" +
                "EOF\n}";
        // Twelve slots: the class name eight times, the table name as type, then properties, the
        // warehouse fragment and the update field lines.
        return String.format(input, className, className, className, className, className, className, className, className, tableName, properties, getWarehouseProperties(warehouse, stringFields, integerFields, booleanFields, arrayFields, dateTimeFields), getInsertProperties(false, stringFields, integerFields, booleanFields, arrayFields, dateTimeFields));
    }

    /**
     * Builds the EXPRESS delete validator: the same role check as the other validators, then a
     * schema that requires only a non-empty id. Unlike the create and update validators it sends
     * no type to /structure/validate. Seven slots: the class name three times, the role list, then
     * the class name three times.
     */
    private String getValidateDeleteMethod(String className, String[] rolesArray) {
        String roles = getArrayProperties(rolesArray);
        String input = "resource \"aws_sfn_state_machine\" \"validateDelete%s\" {\n" +
                "  name       = \"${var.environment}_validateDelete%s\"\n" +
                "  role_arn   = aws_iam_role.step_function_role.arn\n" +
                "  type       = \"EXPRESS\"\n" +
                "  definition = <<EOF\n" +
                " {\n" +
                "   \"Comment\": \"Validate Delete %s\",\n" +
                "   \"StartAt\": \"Check User Role\",\n" +
                "   \"States\": {\n" +
                "     \"Check User Role\": {\n" +
                "       \"Type\": \"Task\",\n" +
                "       \"Resource\": \"arn:aws:states:::apigateway:invoke\",\n" +
                "       \"Parameters\": {\n" +
                "         \"ApiEndpoint\": \"${var.structureEndpoint}\",\n" +
                "         \"Path\": \"/structure/hasAnyRole\",\n" +
                "         \"Method\": \"POST\",\n" +
                "         \"Headers\": {\n" +
                "           \"Content-Type\": [\n" +
                "             \"application/json\"\n" +
                "           ]\n" +
                "         },\n" +
                "         \"RequestBody\": {\n" +
                "           \"requiredRoles\": [\n" +
                "             %s\n" +
                "           ],\n" +
                "           \"userRoles.$\": \"$.query.authorization.roles\"\n" +
                "         },\n" +
                "         \"AuthType\": \"IAM_ROLE\"\n" +
                "       },\n" +
                "       \"ResultPath\": \"$.input.checkAuthorization\",\n" +
                "       \"Next\": \"Validate JSON\"\n" +
                "     },\n" +
                "     \"Validate JSON\": {\n" +
                "       \"Type\": \"Task\",\n" +
                "       \"Resource\": \"arn:aws:states:::apigateway:invoke\",\n" +
                "       \"Parameters\": {\n" +
                "         \"ApiEndpoint\": \"${var.structureEndpoint}\",\n" +
                "         \"Method\": \"POST\",\n" +
                "         \"Path\": \"/structure/validate\",\n" +
                "         \"Headers\": {\n" +
                "           \"Content-Type\": [\n" +
                "             \"application/json\"\n" +
                "           ]\n" +
                "         },\n" +
                "         \"RequestBody\": {\n" +
                "           \"workflow\": \"validateDelete%s\",\n" +
                "           \"query.$\": \"$.query\",\n" +
                "           \"schema\": {\n" +
                "             \"$schema\": \"http://json-schema.org/draft-04/schema#\",\n" +
                "             \"title\": \"validateDelete%s\",\n" +
                "             \"description\": \"validateDelete%s\",\n" +
                "             \"type\": \"object\",\n" +
                "             \"properties\": {\n" +
                "               \"id\": {\n" +
                "                 \"description\": \"id\",\n" +
                "                 \"type\": \"string\",\"minLength\":1\n" +
                "               }\n" +
                "             },\n" +
                "             \"required\": [\n" +
                "               \"id\"\n" +
                "             ]\n" +
                "           }\n" +
                "         },\n" +
                "         \"AuthType\": \"IAM_ROLE\"\n" +
                "       },\n" +
                "       \"End\": true\n" +
                "     }\n" +
                "   }\n" +
                " }\n" +
                " EOF\n}";

        return String.format(input, className, className, className, roles, className, className, className);
    }

    /**
     * Builds the STANDARD delete machine. It runs the validateDelete machine for this type as a
     * nested synchronous execution, then posts to /structure/delete with the type, the id, and a
     * criteria entry matching $.id against the query id. The warehouse fragment gets null maps, so
     * when warehouse is on it always carries an empty primaryUpdates list.
     */
    private String getDeleteMethod(String className, String tableName, boolean warehouse) {
        String input = "resource \"aws_sfn_state_machine\" \"delete%s\" {\n" +
                "  name       = \"${var.environment}_delete%s\"\n" +
                "  role_arn   = aws_iam_role.step_function_role.arn\n" +
                "  type       = \"STANDARD\"\n" +
                "  definition = <<EOF\n" +
                " {\n" +
                "   \"Comment\": \"Delete %s\",\n" +
                "   \"StartAt\": \"Validate Delete %s\",\n" +
                "   \"States\": {\n" +
                "     \"Validate Delete %s\": {\n" +
                "       \"Type\": \"Task\",\n" +
                "       \"Resource\": \"arn:aws:states:::states:startExecution.sync\",\n" +
                "       \"Parameters\": {\n" +
                "         \"StateMachineArn\": \"arn:aws:states:ap-southeast-2:123456789012:stateMachine:${var.environment}_validateDelete%s\",\n" +
                "         \"Input\": {\n" +
                "           \"NeedCallback \": true,\n" +
                "           \"query.$\": \"$.query\",\n" +
                "           \"AWS_STEP_FUNCTIONS_STARTED_BY_EXECUTION_ID.$\": \"$$.Execution.Id\"\n" +
                "         }\n" +
                "       },\n" +
                "       \"Next\": \"Delete %s\",\n" +
                "       \"ResultPath\": \"$.input.validateDelete%s\"\n" +
                "     },\n" +
                "     \"Delete %s\": {\n" +
                "       \"Type\": \"Task\",\n" +
                "       \"Resource\": \"arn:aws:states:::apigateway:invoke\",\n" +
                "       \"Parameters\": {\n" +
                "         \"ApiEndpoint\": \"${var.structureEndpoint}\",\n" +
                "         \"Path\": \"/structure/delete\",\n" +
                "         \"Method\": \"POST\",\n" +
                "         \"Headers\": {\n" +
                "           \"Content-Type\": [\n" +
                "             \"application/json\"\n" +
                "           ]\n" +
                "         },\n" +
                "         \"RequestBody\": {\n" +
                "           \"type\": \"%s\",\n" +
                "           \"id.$\": \"$.query.id\",\n" +
                "           %s\n" +
                "           \"criteria\": [\n" +
                "             {\n" +
                "               \"member\": \"$.id\",\n" +
                "               \"type\": \"eq\",\n" +
                "               \"string\": true,\n" +
                "               \"value.$\": \"$.query.id\"\n" +
                "             }\n" +
                "           ]\n" +
                "         },\n" +
                "         \"AuthType\": \"IAM_ROLE\"\n" +
                "       },\n" +
                "       \"End\": true\n" +
                "     }\n" +
                "   }\n" +
                " }\n" +
                "   EOF\n}";

        // Eleven slots: the class name nine times, the table name as type, and the warehouse
        // fragment.
        return String.format(input, className, className, className, className, className, className, className, className, className, tableName, getWarehouseProperties(warehouse, null, null, null, null, null));
    }


    /**
     * Renders each non-null field as a JSON schema property with description and type. Strings
     * also get minLength and maxLength when these are 0 or more, and date-times become type string
     * with format date-time. Output order is strings, integers, booleans, arrays, then date-times,
     * each in its map's iteration order.
     */
    private String getProperties(Map<String, StringField> stringFields, Map<String, IntegerField> integerFields, Map<String, BooleanField> booleanFields, Map<String, ArrayField> arrayFields, Map<String, DateTimeField> dateTimeFields) {
        StringBuilder result = new StringBuilder();
        stringFields.forEach((key, value) -> {
            if (value != null) {
                result.append("\t\t\t\t\"").append(key).append("\": {\n");
                result.append("\t\t\t\t\t\"description\": \"").append(value.description()).append("\",\n");
                result.append("\t\t\t\t\t\"type\": \"").append(value.type()).append("\"");
                if (value.minLength() >= 0) {
                    result.append(",\"minLength\":").append(value.minLength());
                }
                if (value.maxLength() >= 0) {
                    result.append(",\"maxLength\":").append(value.maxLength());
                }
                result.append("\n\t\t\t\t},\n");
            }
        });
        integerFields.forEach((key, value) -> {
            if (value != null) {
                result.append("\t\t\t\t\"").append(key).append("\": {\n");
                result.append("\t\t\t\t\t\"description\": \"").append(value.description()).append("\",\n");
                result.append("\t\t\t\t\t\"type\": \"").append(value.type()).append("\"");
                result.append("\n\t\t\t\t},\n");
            }
        });
        booleanFields.forEach((key, value) -> {
            if (value != null) {
                result.append("\t\t\t\t\"").append(key).append("\": {\n");
                result.append("\t\t\t\t\t\"description\": \"").append(value.description()).append("\",\n");
                result.append("\t\t\t\t\t\"type\": \"").append(value.type()).append("\"");
                result.append("\n\t\t\t\t},\n");
            }
        });
        arrayFields.forEach((key, value) -> {
            if (value != null) {
                result.append("\t\t\t\t\"").append(key).append("\": {\n");
                result.append("\t\t\t\t\t\"description\": \"").append(value.description()).append("\",\n");
                result.append("\t\t\t\t\t\"type\": \"").append(value.type()).append("\"");
                result.append("\n\t\t\t\t},\n");
            }
        });
        dateTimeFields.forEach((key, value) -> {
            if (value != null) {
                result.append("\t\t\t\t\"").append(key).append("\": {\n");
                result.append("\t\t\t\t\t\"description\": \"").append(value.description()).append("\",\n");
                result.append("\t\t\t\t\t\"type\": \"string\",\"format\": \"date-time\"");
                result.append("\n\t\t\t\t},\n");
            }
        });
        // Every entry ends with "},\n", so the last comma belongs to the final entry. Cutting one
        // character before it also removes that entry's closing brace, which each template
        // supplies with the "}" written right after its slot. Example: a fragment ending in
        // "integer"\n\t\t\t\t},\n comes back ending in "integer"\n\t\t\t\t. With no fields there
        // is no comma and the empty string is returned.
        if (result.indexOf(",") >= 0)
            return result.substring(0, result.lastIndexOf(",") - 1);
        else
            return result.toString();
    }

    /**
     * Builds the same property list as getProperties, but on one line, with every quote written as
     * backslash-quote and an opening brace in front, for createWarehouseTable, which strips tabs,
     * newlines and backslashes before parsing.
     */
    private String getPropertiesForJava(Map<String, StringField> stringFields, Map<String, IntegerField> integerFields, Map<String, BooleanField> booleanFields, Map<String, ArrayField> arrayFields, Map<String, DateTimeField> dateTimeFields) {
        StringBuilder result = new StringBuilder("{");
        stringFields.forEach((key, value) -> {
            if (value != null) {
                result.append("\t\t\t\t\\\"").append(key).append("\\\": {");
                result.append("\t\t\t\t\t\\\"description\\\": \\\"").append(value.description()).append("\\\",");
                result.append("\t\t\t\t\t\\\"type\\\": \\\"").append(value.type()).append("\\\"");
                if (value.minLength() >= 0) {
                    result.append(",\\\"minLength\\\":").append(value.minLength());
                }
                if (value.maxLength() >= 0) {
                    result.append(",\\\"maxLength\\\":").append(value.maxLength());
                }
                result.append("\t\t\t\t},");
            }
        });
        integerFields.forEach((key, value) -> {
            if (value != null) {
                result.append("\t\t\t\t\\\"").append(key).append("\\\": {");
                result.append("\t\t\t\t\t\\\"description\\\": \\\"").append(value.description()).append("\\\",");
                result.append("\t\t\t\t\t\\\"type\\\": \\\"").append(value.type()).append("\\\"");
                result.append("\t\t\t\t},");
            }
        });
        booleanFields.forEach((key, value) -> {
            if (value != null) {
                result.append("\t\t\t\t\\\"").append(key).append("\\\": {");
                result.append("\t\t\t\t\t\\\"description\\\": \\\"").append(value.description()).append("\\\",");
                result.append("\t\t\t\t\t\\\"type\\\": \\\"").append(value.type()).append("\\\"");
                result.append("\t\t\t\t},");
            }
        });
        arrayFields.forEach((key, value) -> {
            if (value != null) {
                result.append("\t\t\t\t\\\"").append(key).append("\\\": {");
                result.append("\t\t\t\t\t\\\"description\\\": \\\"").append(value.description()).append("\\\",");
                result.append("\t\t\t\t\t\\\"type\\\": \\\"").append(value.type()).append("\\\"");
                result.append("\t\t\t\t},");
            }
        });
        dateTimeFields.forEach((key, value) -> {
            if (value != null) {
                result.append("\t\t\t\t\\\"").append(key).append("\\\": {");
                result.append("\t\t\t\t\t\\\"description\\\": \\\"").append(value.description()).append("\\\",");
                result.append("\t\t\t\t\t\\\"type\\\": \\\"string\\\",\\\"format\\\": \\\"date-time\\\"");
                result.append("\t\t\t\t},");
            }

        });
        // Cutting one character before the last comma removes the final entry's closing brace; the
        // two braces appended then close that entry and the outer object.
        return result.substring(0, result.lastIndexOf(",") - 1) + "}}\"";
    }

    /**
     * Lists required field names as quoted, comma-separated JSON strings in type order. Example:
     * required string name and integer age give "name","age" for create and "name","age","id" for
     * update. With update, required association strings are left out. With nothing required and no
     * update the result is empty, giving an empty required array.
     */
    private String getRequiredProperties(Map<String, StringField> stringFields, Map<String, IntegerField> integerFields, Map<String, BooleanField> booleanFields, Map<String, ArrayField> arrayFields, Map<String, DateTimeField> dateTimeFields, boolean update) {
        StringBuilder result = new StringBuilder();
        stringFields.forEach((key, value) -> {
            if (value != null && value.required() && (!update || !value.association())) {
                result.append("\"").append(key).append("\",");
            }
        });
        integerFields.forEach((key, value) -> {
            if (value != null && value.required()) {
                result.append("\"").append(key).append("\",");
            }
        });
        booleanFields.forEach((key, value) -> {
            if (value != null && value.required()) {
                result.append("\"").append(key).append("\",");
            }
        });
        arrayFields.forEach((key, value) -> {
            if (value != null && value.required()) {
                result.append("\"").append(key).append("\",");
            }
        });
        dateTimeFields.forEach((key, value) -> {
            if (value != null && value.required()) {
                result.append("\"").append(key).append("\",");
            }
        });
        if (update) {
            result.append("\"id\",");
        }
        if (result.indexOf(",") >= 0) {
            return result.substring(0, result.length() - 1);
        } else {
            return result.toString();
        }
    }

    /**
     * Only string and integer fields can be marked unique. The output uses the same quoted,
     * comma-separated form and is empty when none are marked.
     */
    private String getUniqueProperties(Map<String, StringField> stringFields, Map<String, IntegerField> integerFields) {
        StringBuilder result = new StringBuilder();
        stringFields.forEach((key, value) -> {
            if (value != null && value.unique()) {
                result.append("\"").append(key).append("\",");
            }
        });
        integerFields.forEach((key, value) -> {
            if (value != null && value.unique()) {
                result.append("\"").append(key).append("\",");
            }
        });
        if (result.length() > 0) {
            return result.substring(0, result.length() - 1);
        } else {
            return "";
        }
    }

    /**
     * Quotes and comma-joins the values: ADMIN and USER give "ADMIN","USER". The result is pasted
     * into Java array initialisers and JSON arrays alike, and an empty array gives an empty string
     * so both read as empty lists. A null array throws at values.length.
     */
    private String getArrayProperties(String[] values) {
        if (values.length == 0)
            return "";
        StringBuilder result = new StringBuilder();
        for (String value : values) {
            result.append("\"").append(value).append("\",");
        }

        return result.substring(0, result.length() - 1);
    }

    /**
     * Derives a MySQL CREATE TABLE for the warehouse copy of a type. Each field becomes a column
     * chosen by its schema type, followed by fixed modification, effective-date, expiry, original
     * JSON, id and version columns. The primary key of id and effective_date lets one id hold
     * several rows, one per effective date.
     */
    public String createWarehouseTable(Map<String, StringField> stringFields, Map<String, IntegerField> integerFields, Map<String, BooleanField> booleanFields, Map<String, ArrayField> arrayFields, Map<String, DateTimeField> dateTimeFields, String schemaName, String tableName) {
        String properties = getPropertiesForJava(stringFields, integerFields, booleanFields, arrayFields, dateTimeFields);
        // In these regex replacements the first two patterns match a tab and a newline, and the
        // third matches a single backslash, so the escaped quotes from getPropertiesForJava become
        // plain quotes and the text parses as JSON.
        String noTabs = properties.replaceAll("\\t", "").replaceAll("\\n", "").replaceAll("\\\\", "");
        JSONObject jsonObject = new JSONObject(noTabs);
        // org.json's JSONObject does not keep insertion order, so the column order may differ from
        // the field order in the maps.
        Set<String> keys = jsonObject.keySet();
        StringBuilder fields = new StringBuilder();
        keys.forEach(fieldName -> {
            JSONObject definition = jsonObject.getJSONObject(fieldName);
            // A field named id gets a non-null varchar(40) column, the same width as the fixed id
            // column in the template below.
            if (fieldName.equals("id")) {
                fields.append("`").append(fieldName).append("` varchar(40) CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci NOT NULL,\n");
            } else {
                String type = definition.getString("type");
                switch (type) {
                    case "string":
                        if (definition.has("format")) {
                            String format = definition.getString("format");
                            if (format.equals("date-time")) {
                                // A date-time is stored as a 24-character string, the length of an
                                // ISO-8601 UTC timestamp with milliseconds such as the fixed value
                                // getSteps sends.
                                fields.append("`").append(fieldName).append("` varchar(24) CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci  DEFAULT NULL,\n");
                            }
                        } else {
                            // Strings without maxLength default to varchar(300);
                            // getPropertiesForJava omits maxLength when it is negative, so those
                            // fields also fall back to 300.
                            int length = 300;
                            if (definition.has("maxLength")) {
                                length = definition.getInt("maxLength");
                            }
                            fields.append("`").append(fieldName).append("` varchar(").append(length).append(") CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci DEFAULT NULL,\n");
                        }
                        break;
                    // Arrays are stored as varchar(300). A type outside the four cases of this
                    // switch produces no column.
                    case "array":
                        fields.append("`").append(fieldName).append("` varchar(300) CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci DEFAULT NULL,\n");
                        break;
                    case "boolean":
                        fields.append("`").append(fieldName).append("` boolean DEFAULT NULL,\n");
                        break;
                    case "integer":
                        fields.append("`").append(fieldName).append("` int DEFAULT NULL,\n");
                        break;
                }
            }
        });

        // Field columns come first, each ending in a comma and newline, so the fixed columns
        // follow directly without a separator of their own.
        return String.format("CREATE TABLE `%s`.`%s` (" +
                "%s \n" +
                "`last_modified_at_utc` datetime NOT NULL,\n" +
                "`last_modified_by` varchar(40), \n" +
                "`effective_date` datetime NOT NULL, \n" +
                "`expired_date` datetime NOT NULL, " +
                "`original_json` JSON NOT NULL, " +
                "`id` varchar(40) NOT NULL, " +
                "`version` int NOT NULL, " +
                " PRIMARY KEY (`id`,`effective_date`)) \n" +
                "ENGINE=MyISAM AUTO_INCREMENT=2 DEFAULT " +
                "CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;\n\n", schemaName, tableName, fields);
    }

    /**
     * Builds index DDL. On the main table each indexed field gets a stored generated column named
     * after the key plus _stored, extracted from json_data with ->>, and an index on that column.
     * Strings use their maxLength as width, or 300 when it is 0 or less, and integers use INT.
     * Every map value must be non-null, since index() is called on each.
     */
    private String getIndexProperties(String tableName, String warehouseSchema, Map<String, StringField> stringFields, Map<String, IntegerField> integerFields) {
        StringBuilder indexes = new StringBuilder();
        StringBuilder result = new StringBuilder();

        // A null stringFields skips all index DDL, because the integer pass sits inside this check
        // and the later block needs at least one indexed string.
        if (stringFields != null) {
            stringFields.forEach((key, value) -> {
                if (value.index()) {
                    if (value.maxLength() > 0)
                        result.append("ALTER TABLE `").append(tableName).append("` ADD COLUMN `").append(key).append("_stored` VARCHAR(").append(value.maxLength()).append(") GENERATED ALWAYS AS (`json_data` ->> '$.").append(key).append("') STORED NOT NULL ;\n");
                    else {
                        result.append("ALTER TABLE `").append(tableName).append("` ADD COLUMN `").append(key).append("_stored` VARCHAR(300) GENERATED ALWAYS AS (`json_data` ->> '$.").append(key).append("') STORED NOT NULL ;\n");
                    }
                    result.append("CREATE INDEX `").append(key).append("_idx` ON `").append(tableName).append("`(`").append(key).append("_stored`);\n");

                    indexes.append(key).append(",");
                }
            });
            integerFields.forEach((key, value) -> {
                if (value.index()) {
                    result.append("ALTER TABLE `").append(tableName).append("` ADD COLUMN `").append(key).append("_stored` INT GENERATED ALWAYS AS (`json_data` ->> '$.").append(key).append("') STORED NOT NULL ;\n");
                    result.append("CREATE INDEX `").append(key).append("_idx` ON `").append(tableName).append("`(`").append(key).append("_stored`);\n");
                }
            });
        }

        // The warehouse UNIQUE indexes and the properties line are emitted only if some string
        // field is indexed. Indexed integers alone are not listed in indexes.
        if (!indexes.toString().isEmpty()) {
            if (stringFields != null) {
                stringFields.forEach((key, value) -> {
                    if (value.index()) {
                        // On the warehouse table the unique index goes on the plain column named
                        // after the field, as createWarehouseTable names it, rather than on a
                        // generated column.
                        result.append("ALTER TABLE `").append(warehouseSchema).append("`.`").append(tableName).append("` ADD UNIQUE INDEX `").append(key).append("_UNIQUE` (`").append(key).append("` ASC) VISIBLE;\n");
                    }
                });
                integerFields.forEach((key, value) -> {
                    if (value.index()) {
                        result.append("ALTER TABLE `").append(warehouseSchema).append("`.`").append(tableName).append("` ADD UNIQUE INDEX `").append(key).append("_UNIQUE` (`").append(key).append("` ASC) VISIBLE;\n");
                    }
                });
            }
            result.append("\n\n *** These entries need to live in the properties file for the project ***\n\n");
            // The property line lists indexed string fields only: indexed email and code on table
            // person give index.person=email,code, with the trailing comma removed by the
            // substring.
            result.append("index.").append(tableName).append("=").append(indexes.substring(0, indexes.length() - 1));

        }

        return result.toString();
    }


}
