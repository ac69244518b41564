package io.github.mivivia.iptvboss;

import io.github.mivivia.iptvboss.events.IPTVBossEvent;
import io.github.mivivia.iptvboss.events.layout.LayoutBatchEvent;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.sources.Source;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.input.DataFormat;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The desktop program started as a user starts it (its own process, a scratch data folder, the
 * free version) and used through its windows: the free-version ad is closed, Sources > Add M3U
 * adds and syncs the provider stand-in's playlist, the Layout Manager's add button adds a layout,
 * the Layout Editor's Add Channels opens the import window, Output > M3U and EPG Output writes
 * the files, and closing the main window ends the program. Needs a display (run under xvfb-run);
 * skipped without one.
 */
class GuiStartTest {

    @TempDir
    Path folder;

    @Test
    void aUserAddsASourceAndALayoutImportsChannelsAndWritesTheOutput() throws Exception {
        run(false, "News One");
        assertTrue(Files.exists(folder.resolve("output").resolve("Main.xml")));
    }

    /**
     * The user takes the offered XC login (whose streams have no icon, News One no EPG id), renames News One
     * in the Layout Editor, saves the channel and writes Output > M3U Output.
     */
    @Test
    void aChannelOfAnXcSourceIsSavedInTheLayoutEditorAndWritten() throws Exception {
        run(true, "News One Renamed");
    }

    private void run(boolean xc, String writtenName) throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null && !System.getenv("DISPLAY").isBlank(), "no display");
        Path sample = Path.of("stubs", "iptv-provider", "sample");
        Path data = sample;
        if (xc) {
            // In the XC run News One has no EPG id.
            data = Files.createDirectories(folder.resolve("provider"));
            Files.writeString(data.resolve("provider.json"), Files.readString(sample.resolve("provider.json"))
                    .replace("\"news.one\"", "\"\""));
            Files.createSymbolicLink(data.resolve("files"), sample.resolve("files").toAbsolutePath());
        }
        try (HeadlessTestData provider = HeadlessTestData.startProvider(data)) {
            List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"),
                    "-Diptvboss.licenceServer=http://127.0.0.1:" + HeadlessTestData.freePort(),
                    "-Diptvboss.bossServiceUrl=" + provider.providerUrl + "files",
                    "-Dgui.driver.xc=" + xc,
                    "-Dgui.driver.playlist=" + provider.providerUrl + "get.php?username=demo&password=secret&type=m3u_plus&output=ts",
                    Driver.class.getName(), "-directory", folder.toString()));
            Process program = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(folder.resolve("program.out").toFile()).start();
            boolean ended = program.waitFor(240, TimeUnit.SECONDS);
            if (!ended) {
                program.destroyForcibly();
            }
            String output = Files.readString(folder.resolve("program.out"));
            assertTrue(ended, output);
            assertEquals(0, program.exitValue(), output);
            assertTrue(output.contains("STEP closed"), output);

            String playlist = Files.readString(folder.resolve("output").resolve("Main.m3u"));
            assertTrue(playlist.contains("," + writtenName + "\n" + provider.providerUrl + "live/demo/secret/101.ts"), playlist);
        }
    }

    /**
     * Runs the program's main and, beside it, clicks through the windows the way a user does:
     * each button and menu item is found by its text (or tooltip) and fired on the FX thread.
     */
    static final class Driver {

        public static void main(String[] args) {
            Thread steps = new Thread(Driver::drive, "gui-driver");
            steps.setDaemon(true);
            steps.start();
            IPTVBoss.main(args);
        }

        private static void drive() {
            try {
                fire(button(window("Get IPTVBoss Pro"), "OK"));
                Stage main = (Stage) window("IPTVBoss");
                step("main window");

                fire(menuItem(main, "Sources", "Add M3U"));
                Window add = window("Add M3U");
                onFx(() -> {
                    List<TextField> fields = nodes(add, TextField.class);
                    fields.get(0).setText("Provider");
                    fields.get(1).setText(System.getProperty("gui.driver.playlist"));
                    return null;
                });
                // OK first opens the category manager, which offers the XC login; the user stays on M3U
                // or, in the XC run, takes the XC login in the XC dialog that opens.
                fire(button(add, "OK"));
                boolean xc = Boolean.getBoolean("gui.driver.xc");
                fire(button(window("Use the XC login instead?"), xc ? "Yes" : "No"));
                Window sourceDialog = xc ? window("Add XC Source") : add;
                if (xc) {
                    fire(button(sourceDialog, "OK"));
                }
                await("categories", () -> nodes(sourceDialog, Label.class).stream().anyMatch(label -> label.getText() != null
                        && label.getText().startsWith("Live: ") && !label.getText().startsWith("Live: 0 / VOD: 0 / Series: 0")));
                fire(button(sourceDialog, "OK"));
                await("synced source", () -> IPTVBoss.getSourceManager().getSources().size() == 1
                        && "success".equals(IPTVBoss.getSourceManager().getSources().getFirst().getLastStatus()));
                step("source synced");

                fire(node(main, Button.class, b -> b.getTooltip() != null && "Add Layout".equals(b.getTooltip().getText()) && !b.isDisabled()));
                Window addLayout = window("Add Layout");
                onFx(() -> {
                    nodes(addLayout, TextField.class).getFirst().setText("Main");
                    return null;
                });
                fire(button(addLayout, "OK"));
                await("layout listed", () -> nodes(main, ListView.class).stream()
                        .anyMatch(list -> list.getItems().stream().anyMatch(item -> item instanceof Layout l && "Main".equals(l.getName()))));
                step("layout added");

                fire(menuItem(main, "Layout", "Layout Editor"));
                fire(button(main, "Add Channels"));
                Window importWindow = window("Import Channels");
                // A drag from the import window puts the sources on the dragboard under this
                // format, which must outlive garbage collection.
                System.gc();
                if (DataFormat.lookupMimeType("SourceImports") == null) {
                    throw new IllegalStateException("the SourceImports drag format is gone");
                }
                // What dropping the source on the editor's empty group list runs.
                Source source = IPTVBoss.getSourceManager().getSources().getFirst();
                Layout layout = IPTVBoss.getLayoutManager().getLayouts().getFirst();
                ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addSourceToLayout(source, layout, false, false, -1, false, false);
                IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<>(), new ArrayList<>(), layout.getLayoutId()));
                onFx(() -> {
                    IPTVBoss.getLayoutsEditorPane().updateChannelList();
                    importWindow.hide();
                    return null;
                });
                step("channels imported");

                if (xc) {
                    renameNewsOne(main);
                }
                fire(menuItem(main, "Output", xc ? "M3U Output" : "M3U and EPG Output"));
                Path playlist = Path.of(IPTVBoss.getMainFolder(), "output", "Main.m3u");
                await("written output", () -> Files.exists(playlist));
                step("output written");

                step("closed");
                onFx(() -> {
                    main.fireEvent(new WindowEvent(main, WindowEvent.WINDOW_CLOSE_REQUEST));
                    return null;
                });
            } catch (Throwable failure) {
                System.out.println("DRIVER FAILED");
                failure.printStackTrace(System.out);
                System.out.flush();
                Runtime.getRuntime().halt(2);
            }
        }

        /**
         * Picks the News group and News One in it, renames the channel and saves it.
         */
        private static void renameNewsOne(Stage main) throws Exception {
            ListView<?> groups = node(main, ListView.class, list -> !list.getItems().isEmpty()
                    && list.getItems().getFirst() instanceof LayoutGroup);
            onFx(() -> {
                groups.getSelectionModel().select(0);
                return null;
            });
            ListView<?> channels = node(main, ListView.class, list -> !list.getItems().isEmpty()
                    && list.getItems().getFirst() instanceof LayoutChannel);
            onFx(() -> {
                channels.getSelectionModel().select(0);
                return null;
            });
            TextField name = node(main, TextField.class, field -> "News One".equals(field.getText()));
            onFx(() -> {
                name.setText("News One Renamed");
                return null;
            });
            fire(node(main, Button.class, b -> b.getTooltip() != null && "Save Channel".equals(b.getTooltip().getText()) && !b.isDisabled()));
            step("channel saved");
        }

        private static void step(String name) {
            System.out.println("STEP " + name);
            System.out.flush();
        }

        /**
         * The showing window whose title starts with the text, waited for.
         */
        private static Window window(String title) throws Exception {
            Window[] found = new Window[1];
            await("window " + title, () -> {
                for (Window window : Window.getWindows()) {
                    if (window.isShowing() && window instanceof Stage stage && stage.getTitle() != null && stage.getTitle().startsWith(title)) {
                        found[0] = window;
                        return true;
                    }
                }
                return false;
            });
            return found[0];
        }

        private static ButtonBase button(Window window, String text) throws Exception {
            return node(window, ButtonBase.class, button -> text.equals(button.getText()) && !button.isDisabled());
        }

        private static <T extends Node> T node(Window window, Class<T> type, Predicate<T> test) throws Exception {
            List<T> found = new ArrayList<>();
            await("control in " + ((Stage) window).getTitle(), () -> {
                found.clear();
                nodes(window, type).stream().filter(node -> node.isVisible() && test.test(node)).forEach(found::add);
                return !found.isEmpty();
            });
            return found.getFirst();
        }

        private static MenuItem menuItem(Window window, String menu, String item) throws Exception {
            MenuBar bar = node(window, MenuBar.class, b -> true);
            return onFx(() -> {
                for (Menu candidate : bar.getMenus()) {
                    if (candidate.getText().equals(menu)) {
                        for (MenuItem menuItem : candidate.getItems()) {
                            if (item.equals(menuItem.getText())) {
                                return menuItem;
                            }
                        }
                    }
                }
                throw new IllegalStateException("no menu item " + menu + " > " + item);
            });
        }

        /**
         * Nodes of the type in the window's scene, in scene-graph order; call on the FX thread.
         */
        private static <T extends Node> List<T> nodes(Window window, Class<T> type) {
            List<T> found = new ArrayList<>();
            collect(window.getScene().getRoot(), type, found);
            return found;
        }

        private static <T extends Node> void collect(Node node, Class<T> type, List<T> found) {
            if (type.isInstance(node)) {
                found.add(type.cast(node));
            }
            if (node instanceof javafx.scene.Parent parent) {
                for (Node child : parent.getChildrenUnmodifiable()) {
                    collect(child, type, found);
                }
            }
            if (node instanceof javafx.scene.control.ScrollPane scroll && scroll.getContent() != null) {
                collect(scroll.getContent(), type, found);
            }
        }

        /**
         * Fires later on the FX thread, as a click does; a dialog it opens may keep that call open.
         */
        private static void fire(Object control) {
            Platform.runLater(() -> {
                if (control instanceof ButtonBase button) {
                    button.fire();
                } else {
                    ((MenuItem) control).fire();
                }
            });
        }

        private static <T> T onFx(Callable<T> task) throws Exception {
            CompletableFuture<T> result = new CompletableFuture<>();
            Platform.runLater(() -> {
                try {
                    result.complete(task.call());
                } catch (Throwable failure) {
                    result.completeExceptionally(failure);
                }
            });
            return result.get(30, TimeUnit.SECONDS);
        }

        private static void await(String what, Callable<Boolean> condition) throws Exception {
            long end = System.currentTimeMillis() + 90_000;
            while (System.currentTimeMillis() < end) {
                try {
                    if (Boolean.TRUE.equals(onFx(condition))) {
                        return;
                    }
                } catch (IllegalStateException notYet) {
                    // The FX toolkit is not started yet.
                }
                Thread.sleep(250);
            }
            throw new IllegalStateException("timed out waiting for " + what);
        }
    }
}
