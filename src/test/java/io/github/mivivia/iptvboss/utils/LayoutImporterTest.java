/*
 * Exports a layout from one runtime and imports it into a second, separate runtime, each built by
 * ProviderTestProgram in its own subfolder of the temp folder. exportSample sets up an XC source,
 * a guide, a category and a channel in layout 1, then runs LayoutExporter. secondInstallation
 * fills the new runtime with a source, a guide and a layout first, so imported items get new ids.
 * importer subclasses LayoutImporter so that the source resolution and the login prompts are
 * answered by code. exportSample's runtime is closed before the second one starts, because both
 * use the same static IPTVBoss state.
 */
package io.github.mivivia.iptvboss.utils;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.panels.dialogs.layouts.ImportSourceResolutionDialog;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.ProviderTestProgram;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.sources.Source;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LayoutImporterTest {

    @TempDir
    Path folder;

    /**
     * In a first installation: an XC source (login user/pass) with a category whose channel is
     * mapped to the source's guide, and layout 1 "Main" holding that channel; exported as "shared".
     */
    private String exportSample() throws Exception {
        // The return value is computed before the try-with-resources closes the runtime, so
        // getMainFolder still names the first installation.
        try (ProviderTestProgram program = ProviderTestProgram.start(folder.resolve("first"))) {
            Source source = program.addSource("xc", "http://host:8080/", "user", "pass");
            EpgSource guide = guide(program, "http://host:8080/xmltv.php?username=user&password=pass");
            // The category's last argument links it to the guide's id, which the import must
            // remap.
            Category news = new Category(Category.Type.LIVE, "1", "News", "", true, 0, source.getSourceId(), false, false,
                    guide.getSourceid());
            program.database.addNewCategory(news);
            Channel channel = new Channel();
            channel.setSourceId(source.getSourceId());
            channel.setType(Category.Type.LIVE);
            channel.setChannelKey("11");
            channel.setChannelName("News One");
            channel.setOrginalChannelName("News One");
            channel.setCategoryId("1");
            channel.setChannelUrl("http://host:8080/live/user/pass/11.ts");
            channel.setTvgid("news.one");
            channel.setEpgSourceId(guide.getSourceid());
            program.database.addNewChannel(channel);

            Layout layout = new Layout(1, "Main");
            layout.setM3uFileName("Main.m3u");
            layout.setOutputDirectory(folder.resolve("first").resolve("output").toString());
            layout.setM3ULink("https://cloud.example/Main.m3u");
            // The new-source-category list holds this source's id, which is checked after the
            // import.
            layout.setNewSourceCategories(new ArrayList<>(List.of(source.getSourceId())));
            IPTVBoss.getLayoutManager().addNewLayout(layout);
            program.database.addNewLayoutGroup(new LayoutGroup(1, "News", 1, 0, true, new ArrayList<>(List.of(news)),
                    Category.Type.LIVE, false, false, "", false, List.of(), false, false, null, false, false, false, false,
                    true, false));
            // Layout channel 11 carries a custom channel number of 7, which must survive the
            // import.
            program.database.addNewLayoutChannel(new LayoutChannel(1, 1, "11", source.getSourceId(), 1, 0, true, 7,
                    Category.Type.LIVE, "1"));
            layout.loadGroups();
            layout.loadChannels();

            new LayoutExporter("shared", new ArrayList<>(List.of(layout))).exportLayouts();
            return IPTVBoss.getMainFolder() + "Layout_Exports/shared";
        }
    }

    private static EpgSource guide(ProviderTestProgram program, String url) {
        // The guide is stored in the database and then registered with the EPG manager, so both
        // hold it.
        EpgSource guide = program.database.addNewEpgSource("Guide", url, "", "TITLE", "DESCRIPTION", "", 0, true, "", 0.0,
                "#0000FF", "#00FFFF", -1, false, "", 0, 0, 0, 0, false);
        IPTVBoss.getEpgManger().addEpgSource(guide, false);
        return guide;
    }

    /**
     * A second installation that already holds a source, a guide and a layout, so every imported
     * id differs from the exported one.
     */
    private ProviderTestProgram secondInstallation() throws Exception {
        // The second runtime is returned open, and the caller's try-with-resources closes it.
        ProviderTestProgram program = ProviderTestProgram.start(folder.resolve("second"));
        // This takes source id 1, and the layout below takes layout id 1, so the imported items
        // get id 2.
        program.addSource("m3u", "http://other/list.m3u", "", "");
        guide(program, "http://other/guide.xml");
        Layout own = new Layout(1, "Own");
        own.setOutputDirectory(folder.resolve("second").resolve("output").toString());
        IPTVBoss.getLayoutManager().addNewLayout(own);
        return program;
    }

    private static LayoutImporter importer(String path, Function<Source, ImportSourceResolutionDialog.Result> answer) {
        // The subclass overrides the three prompts, so no dialog is shown during the import.
        return new LayoutImporter(path) {
            @Override
            ImportSourceResolutionDialog.Result resolveSource(Source source, ArrayList<Source> existingSources) {
                // The test's function decides per source whether to import it as new, map it onto
                // an existing source, or cancel.
                return answer.apply(source);
            }

            @Override
            void askSourceLogin(Source source) {
                // Throwing here makes the test fail if the importer asks again for a source login
                // after the resolution answer has given one.
                throw new AssertionError("The resolution dialog already took the login");
            }

            @Override
            void askEpgSourceLogin(EpgSource source) {
                // As EpgSourceUsernamePassword does with the login typed in.
                source.setUrl(source.getUrl().replace("abc123xyz", "me").replace("efd345uvw", "secret"));
            }
        };
    }

    @Test
    void importsAnExportedLayoutUnderNewIdsWithItsSourceAndGuideTakenInWithTheNewLogin() throws Exception {
        String export = exportSample();
        try (ProviderTestProgram program = secondInstallation()) {
            ArrayList<String> exportedLogins = new ArrayList<>();
            importer(export, source -> {
                // Records the login as exported, to check that the export does not carry the first
                // installation's user and pass.
                exportedLogins.add(source.getUsername() + ":" + source.getPassword());
                // As ImportSourceResolutionDialog does for "import as new" with a login.
                source.setUsername("me");
                source.setPassword("secret");
                return ImportSourceResolutionDialog.Result.importNew();
            }).importLayouts();

            // Exactly one source went through resolution, carrying the exported login shown here.
            assertEquals(List.of("abc123xyz:efd345uvw"), exportedLogins);
            Layout layout = IPTVBoss.getLayoutManager().getLayout(2);
            assertEquals("Main", layout.getName());
            // The M3U link is cleared, and the output folder is moved to the second installation's
            // main folder.
            assertEquals("", layout.getM3ULink());
            assertEquals(IPTVBoss.getMainFolder() + "output", layout.getOutputDirectory());

            LayoutChannel layoutChannel = layout.getChannels(SelectionType.TOTAL, null).getFirst();
            Source source = IPTVBoss.getSourceManager().getSource(layoutChannel.getSourceId());
            // The imported source gets id 2, after the existing source 1.
            assertEquals(2, source.getSourceId());
            assertEquals("me", source.getUsername());
            // The layout's new-source-category list and the group's category both point at the
            // remapped source id 2.
            assertEquals(List.of(2), layout.getNewSourceCategories());
            assertEquals(7, layoutChannel.getCustomChannelNumber());
            LayoutGroup group = layout.getLayoutGroups().getFirst();
            assertEquals("News", group.getName());
            assertEquals(2, group.getNewChannelCategories().getFirst().getSourceId());

            Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
            // The stream URL is rebuilt with the login given during resolution.
            assertEquals("http://host:8080/live/me/secret/11.ts", channel.getChannelUrl(true, null));
            assertEquals("news.one", channel.getTvgid());
            EpgSource guide = IPTVBoss.getEpgManger().getSourceById(channel.getEpgSourceId());
            // The channel's guide is the imported one, whose URL now carries the new login.
            assertEquals(2001, guide.getSourceid());
            assertEquals("http://host:8080/xmltv.php?username=me&password=secret", guide.getUrl());
        }
    }

    @Test
    void aSourceAlignedWithAnExistingOneTakesNothingNewIn() throws Exception {
        String export = exportSample();
        try (ProviderTestProgram program = secondInstallation()) {
            // Every source is mapped onto the existing source 1.
            importer(export, source -> ImportSourceResolutionDialog.Result.useExisting(1)).importLayouts();

            assertEquals(1, IPTVBoss.getSourceManager().getSources().size());
            // No guide is added; the one custom guide is the second installation's own.
            assertEquals(1, IPTVBoss.getEpgManger().getCustomEpgSources().size());
            LayoutChannel layoutChannel = IPTVBoss.getLayoutManager().getLayout(2).getChannels(SelectionType.TOTAL, null).getFirst();
            // The imported layout channel now points at the existing source 1.
            assertEquals(1, layoutChannel.getSourceId());
        }
    }

    @Test
    void cancellingASourceImportsNothing() throws Exception {
        String export = exportSample();
        try (ProviderTestProgram program = secondInstallation()) {
            // Cancelling the source stops the whole import.
            importer(export, source -> ImportSourceResolutionDialog.Result.cancelled()).importLayouts();

            // Both the layout manager and the database hold only the layout named Own.
            assertEquals(1, IPTVBoss.getLayoutManager().getLayouts().size());
            assertEquals(1, IPTVBoss.getSourceManager().getSources().size());
            assertEquals(1, program.database.getLayouts().size());
        }
    }
}
