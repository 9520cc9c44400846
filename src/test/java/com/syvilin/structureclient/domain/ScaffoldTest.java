/*
 * Runs the Scaffold tool against annotated nested classes and checks the files it writes relative
 * to the working folder. One test puts a page file with an input and a submit button where
 * Scaffold.main reads pages, then checks the generated Python functions and step texts. The other
 * scaffolds structure types, captures System.out to read the printed table SQL, and checks that
 * tearDown removes what scaffold wrote. The annotation options createUpdate and callName change
 * which files appear.
 */
package com.syvilin.structureclient.domain;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The Scaffold tool writes under src/ of its working folder, which for tests is target/test-work.
 */
class ScaffoldTest {

    /**
     * Absolute folder the page file is written into before main runs; the test creates it if it
     * does not exist.
     */
    private static final Path PAGES = Paths.get("/Users/developer/dev/replatform-ui/src/pages");

    /**
     * Two fields, one unique, limited to ADMIN; scaffolding this yields the book function files,
     * test classes and table checked below.
     */
    @Structure(table = "book", roles = {"ADMIN"})
    static class BookUtils {
        static class Book {
            @StringField(description = "title", unique = true)
            String title;

            @IntegerField(description = "pages")
            Integer pages;
        }
    }

    /**
     * With createUpdate = false the note scaffold writes a create test but no update tests.
     */
    @Structure(table = "note", createUpdate = false)
    static class NoteUtils {
        static class Note {
            @StringField(description = "text")
            String text;
        }
    }

    /**
     * Only callName is set; the validate function file takes it lowercased, as
     * sf_validate_lookupbook.tf.
     */
    @Structure(callName = "lookupBook")
    static class LookupUtils {
        static class Lookup {
            @StringField(description = "isbn")
            String isbn;
        }
    }

    @Test
    void mainWritesBddFunctionsAndStepsFromPages() throws Exception {
        Files.createDirectories(PAGES);
        Path page = PAGES.resolve("LoginPage.tsx");
        Files.writeString(page, "<form><Input id=\"email\" />\n<SubmitButton id=\"login\" /></form>");
        // The page is deleted in finally, so a failing run leaves no page behind in the shared
        // folder.
        try {
            Scaffold.main(new String[0]);
        } finally {
            Files.delete(page);
        }

        String python = Files.readString(Paths.get("src/main/resources/bdd/pythonFunctions.txt"));
        String steps = Files.readString(Paths.get("src/main/resources/bdd/stepFunctions.txt"));
        // Names come from the page file name lowercased and the element ids: email becomes a
        // parameter of the inform function and login a click function.
        assertThat(python).contains("def inform_loginpage(self, email):", "def inform_click_login(self):");
        assertThat(steps).contains("@step('I populate component loginpage with values \"{email}\"')",
                "@step('I select the login button on component loginpage')");
    }

    @Test
    void scaffoldWritesStructureFilesAndTableAndTearDownRemovesThem() throws Exception {
        Files.createDirectories(Paths.get("src/main/resources/functions"));
        // System.out is swapped to capture the printed CREATE TABLE and restored in finally, even
        // when scaffold throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            new Scaffold().scaffold(BookUtils.class);
        } finally {
            System.setOut(out);
        }

        Path create = Paths.get("src/main/resources/functions/sf_create_book.tf");
        Path createTest = Paths.get("src/test/java/com/syvilin/structuredpjapi/state/integration/book/CreateBookTest.java");
        assertThat(Files.readString(create)).contains("${var.environment}_createBook");
        assertThat(Paths.get("src/main/resources/functions/sf_update_book.tf")).exists();
        assertThat(createTest).exists();
        assertThat(printed.toString()).contains("CREATE TABLE `book`");

        // tearDown deletes the function files and the whole generated test folder for book.
        new Scaffold().tearDown(BookUtils.class);
        assertThat(create).doesNotExist();
        assertThat(createTest.getParent()).doesNotExist();

        // Reuses the same buffer, so it still holds the book output alongside the note output.
        System.setOut(new PrintStream(printed));
        try {
            new Scaffold().scaffold(NoteUtils.class);
        } finally {
            System.setOut(out);
        }
        assertThat(Paths.get("src/test/java/com/syvilin/structuredpjapi/state/integration/note/CreateNoteTest.java")).exists();
        assertThat(Paths.get("src/test/java/com/syvilin/structuredpjapi/state/integration/note/UpdateNoteTest.java")).doesNotExist();
        assertThat(Paths.get("src/test/java/com/syvilin/structuredpjapi/state/integration/awsonprem/note/AWSOnPremiseUpdateNoteTest.java"))
                .doesNotExist();
        new Scaffold().tearDown(NoteUtils.class);

        // Not torn down, so its validate file remains after the test.
        new Scaffold().scaffold(LookupUtils.class);
        assertThat(Paths.get("src/main/resources/functions/sf_validate_lookupbook.tf")).exists();
    }
}
