package io.github.mivivia.iptvboss.server;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.xccloud.XCUserLinkBuilder;

/**
 * Package-private and final, so only code in this server package can create a renderer. It has no
 * state, so one instance can serve any number of requests. Each render call builds a complete,
 * independent page.
 */
final class BossPageRenderer {
    /**
     * Convenience overload that passes an empty CSRF token to the two-argument render. With an
     * empty token, quoteForScript yields a pair of empty quotes, so the boss-config element still
     * gets a well-formed data-csrf-token attribute. The rest of the page is identical to the
     * two-argument result.
     */
    String render(String apiKey) {
        return render(apiKey, "");
    }

    /**
     * Computes a few derived values first, then fills all 32 %s placeholders of the template in
     * document order. The csrfToken must be non-null, because quoteForScript calls replace on it
     * and a null value throws NullPointerException before any HTML is produced. The call also
     * requires IPTVBoss.getXCServer() and its BossAdminSecurity to be non-null here, since both
     * are dereferenced without a check. Nothing is cached: every call re-reads configuration and
     * generates fresh cache-busting values for the stylesheet and script URLs.
     */
    String render(String apiKey, String csrfToken) {
        // The same security object answers three questions later on: hasSectionPin (used twice,
        // for the feedback label and for data-pin-configured), sectionPinUpgradeRequired, and the
        // lock policy on the next line. Reading it once keeps all of those answers from one object
        // within this render.
        BossAdminSecurity security = IPTVBoss.getXCServer().getBossAdminSecurity();
        // The policy's eight boolean flags are each formatted as the text true or false. Seven of
        // them also set a section's data-pin-protected attribute: logViewing marks Logs, and
        // metadata, serverSettings, users, pairedDevices, linkRestore and apiKeys mark their own
        // sections. logDownloading appears only as data-require-log-downloading on boss-config.
        // User Activity is hard-coded to false, and the Console Security and Account sections
        // carry no such attribute.
        BossAdminSecurity.SectionLockPolicy locks = security.sectionLockPolicy();
        // The label placed in section header feedback spans before any client update. When a
        // section PIN exists it reads "PIN Unlock Required", otherwise "Waiting". Server Settings
        // and User Management receive this label whatever their lock flag says. Paired Devices,
        // Link Restore and API Keys receive it only when their own lock is true, and otherwise get
        // an empty string, leaving the feedback span blank.
        String protectedSectionFeedback = security.hasSectionPin() ? "PIN Unlock Required" : "Waiting";
        // Decides the two link flags below. When true, it overrides the configuration for both of
        // them.
        boolean xcLinks = XCUserLinkBuilder.shouldUseXcLinks();
        // True whenever XC links are used. Only otherwise does it fall back to the configured
        // cloud provider setting, and the || short-circuit means the config getter is not called
        // at all in the XC case. Example: xcLinks true with the setting off still gives true;
        // xcLinks false with the setting on gives true; both false gives false.
        boolean showCloudProviderLinks = xcLinks || IPTVBoss.getConfig().isShowCloudProviderLinks();
        // The mirror of the previous rule. XC links force TinyURL links off, and the &&
        // short-circuit skips the config getter in that case. As a result, xcLinks true always
        // yields cloud links on and TinyURL off. With xcLinks false, each flag follows its own
        // setting independently, so both can be true at once.
        boolean showTinyUrlLinks = !xcLinks && IPTVBoss.getConfig().isShowTinyUrlLinks();
        // String.formatted matches the arguments to %s markers strictly by position. Adding,
        // removing or reordering a placeholder therefore means editing the argument list at the
        // same index. Too few arguments throw MissingFormatArgumentException, while extra ones are
        // silently ignored. A literal percent sign anywhere in the markup must be written as %% or
        // formatting fails. Booleans print as true or false. Each
        // Long.toHexString(System.currentTimeMillis()) call turns the current millisecond count
        // into hex for the ?v= query, for example 4096 becomes 1000. The two calls are separate,
        // so the css and js versions can differ.
        return """
<!doctype html>
<html lang="en">
<head>
  <meta charset="utf-8">
  <meta name="viewport" content="width=device-width, initial-scale=1">
  <title>IPTVBoss XC Server %s</title>
  <link rel="stylesheet" href="/xcserver/boss.css?v=%s">
</head>
<body>
  <main class="boss-shell">
    <section class="hero">
      <div class="hero-main">
        <div class="hero-brand">
          <img class="hero-logo" src="https://product.example/wp-content/uploads/2022/10/cropped-Logo-transparent.png" alt="IPTVBoss logo">
          <div class="hero-brand-copy">
            <p class="eyebrow">Server Console</p>
            <h1>IPTVBoss %s</h1>
          </div>
        </div>
      </div>
      <div class="status-grid hero-status-grid">
        <article class="status-card">
          <span class="status-label">Sync</span>
          <strong id="status-sync">Checking</strong>
        </article>
        <article class="status-card">
          <span class="status-label">Refresh</span>
          <strong id="refresh-state">Waiting</strong>
        </article>
      </div>
      <div class="transport-warning" id="transport-warning" role="alert" hidden>
        <strong>Direct HTTP connections are enabled</strong>
        <p>Traffic, credentials, and session data are not encrypted. Use HTTPS-only or an HTTPS reverse proxy for untrusted networks.</p>
      </div>
      <div class="hero-actions">
        <div class="editor-lease-banner" id="editor-lease-banner" data-tone="busy">
          <div>
            <strong id="editor-lease-title">Console is read-only</strong>
            <p id="editor-lease-message">Checking database editor ownership…</p>
          </div>
          <div class="button-row">
            <button type="button" class="boss-button" id="editor-lease-begin">Begin Editing</button>
            <button type="button" class="boss-button boss-button-danger" id="editor-lease-takeover" hidden>Take Over</button>
            <button type="button" class="ghost-button" id="editor-lease-end" hidden>End Editing</button>
          </div>
        </div>
        <div class="button-row hero-action-row" id="hero-action-row">
          <button type="button" class="boss-button" data-action="reload">Reload Server</button>
          <button type="button" class="boss-button boss-button-alt" id="sync-button">Start Sync</button>
        </div>
        <p class="hero-action-note" id="hero-action-note" hidden></p>
        <div class="sync-recovery-panel" id="sync-recovery-panel" hidden>
          <p class="sync-recovery-message" id="sync-recovery-message">Remote sync lock recovery is available.</p>
          <div class="button-row sync-recovery-actions">
            <button type="button" class="ghost-button" id="refresh-remote-sync-lock">Refresh Lock State</button>
            <button type="button" class="boss-button boss-button-danger" id="force-clear-remote-sync-lock">Force Clear Remote Sync Lock</button>
          </div>
        </div>
        <nav class="quick-nav" aria-label="Quick navigation">
          <details class="quick-nav-menu">
            <summary class="quick-nav-menu-trigger">Sections</summary>
            <div class="quick-nav-menu-panel">
              <button type="button" class="quick-nav-link" data-nav-target="section-logs">Logs</button>
              <button type="button" class="quick-nav-link" data-nav-target="section-users-metadata">Boss Metadata</button>
              <button type="button" class="quick-nav-link" data-nav-target="section-server-settings">Server Settings</button>
              <button type="button" class="quick-nav-link" data-nav-target="section-user-activity">User Activity</button>
              <button type="button" class="quick-nav-link" data-nav-target="section-user-snapshot">User Management</button>
              <button type="button" class="quick-nav-link" data-nav-target="section-paired-devices">Paired Devices</button>
              <button type="button" class="quick-nav-link" data-nav-target="section-link-restore">Link Restore</button>
              <button type="button" class="quick-nav-link" data-nav-target="section-api-keys">API Keys</button>
              <button type="button" class="quick-nav-link" data-nav-target="section-security">Console Security</button>
              <button type="button" class="quick-nav-link" data-nav-target="section-account">Account</button>
            </div>
          </details>
          <button type="button" class="quick-nav-link quick-nav-logout" id="logout-button">Log out</button>
        </nav>
      </div>
    </section>

    <section class="logs-panel collapsible-section is-collapsed" id="section-logs" data-collapsible data-pin-protected="%s">
      <button type="button" class="section-toggle" data-section-toggle aria-expanded="false" aria-controls="section-logs-body">
        <span class="section-toggle-copy">
          <h2>Logs</h2>
        </span>
        <span class="section-toggle-icon" aria-hidden="true"></span>
      </button>
      <div id="section-logs-body" class="section-body" hidden>
        <div class="toolbar">
          <label class="toolbar-label" for="log-type">Log</label>
          <select id="log-type">
            <option value="XCServer">XC Server</option>
            <option value="IPTVBoss">IPTVBoss</option>
            <option value="NoGUI">NoGUI</option>
          </select>
          <select id="log-file" aria-label="Log file">
            <option value="">Select dated log</option>
          </select>
          <select id="log-lines" aria-label="Lines to display">
            <option value="100">100 lines</option>
            <option value="500">500 lines</option>
            <option value="1000" selected>1,000 lines</option>
            <option value="5000">5,000 lines</option>
            <option value="10000">10,000 lines</option>
          </select>
          <button type="button" class="ghost-button" id="refresh-now">Refresh Now</button>
          <button type="button" class="ghost-button" id="clear-log">Clear Log</button>
          <button type="button" class="ghost-button" id="download-log">Download Selected</button>
        </div>
        <div class="refresh-meta">
          <span id="last-refresh">No refresh yet</span>
          <span id="server-mode">%s</span>
        </div>
        <pre id="log-output" class="log-output">Loading logs…</pre>
      </div>
    </section>

    <section class="admin-stack">
      <section class="admin-panel metadata-panel collapsible-section is-collapsed" id="section-users-metadata" data-collapsible data-pin-protected="%s">
        <button type="button" class="section-toggle" data-section-toggle aria-expanded="false" aria-controls="section-users-metadata-body">
          <span class="section-toggle-copy">
            <h2>Boss Metadata</h2>
          </span>
          <span class="section-toggle-meta">
            <span id="users-feedback" class="feedback">Waiting</span>
            <span class="section-toggle-icon" aria-hidden="true"></span>
          </span>
        </button>
        <div id="section-users-metadata-body" class="section-body" hidden>
          <div class="admin-summary-grid">
            <article class="status-card">
              <span class="status-label">Current Users</span>
              <strong id="users-current">-</strong>
            </article>
            <article class="status-card">
              <span class="status-label">User Limit</span>
              <strong id="users-max">-</strong>
            </article>
            <article class="status-card">
              <span class="status-label">Remaining</span>
              <strong id="users-remaining">-</strong>
            </article>
            <article class="status-card">
              <span class="status-label">XC Layouts</span>
              <strong id="layouts-xc-count">-</strong>
            </article>
          </div>

          <article class="admin-card metadata-card metadata-card-license">
            <div class="section-head compact-head">
              <h3>Boss Pro License</h3>
            </div>
            <div id="boss-license-list" class="pill-list metadata-list">
              <p class="empty-state">Loading Boss Pro license...</p>
            </div>
          </article>

          <div class="admin-columns metadata-columns">
            <article class="admin-card metadata-card metadata-card-layouts">
              <div class="section-head compact-head">
                <h3>Layouts <span id="layouts-count" class="subtle metadata-count">Total: 0</span></h3>
              </div>
              <div id="layout-list" class="pill-list metadata-list metadata-layout-list">
                <p class="empty-state">Loading layouts...</p>
              </div>
            </article>

            <article class="admin-card metadata-card metadata-card-sources">
              <div class="section-head compact-head">
                <h3>Sources <span id="sources-count" class="subtle metadata-count">Total: 0</span></h3>
              </div>
              <div id="source-list" class="pill-list metadata-list metadata-source-list">
                <p class="empty-state">Loading sources...</p>
              </div>
            </article>
          </div>
        </div>
      </section>

      <section class="admin-panel collapsible-section is-collapsed" id="section-server-settings" data-collapsible data-pin-protected="%s">
        <button type="button" class="section-toggle" data-section-toggle aria-expanded="false" aria-controls="section-server-settings-body">
          <span class="section-toggle-copy">
            <h2>Server Settings</h2>
          </span>
          <span class="section-toggle-meta">
            <span id="server-settings-feedback" class="feedback">%s</span>
            <span class="section-toggle-icon" aria-hidden="true"></span>
          </span>
        </button>
        <div id="section-server-settings-body" class="section-body" hidden>
          <div class="admin-summary-grid server-settings-summary-grid">
            <article class="status-card">
              <span class="status-label">Server Port</span>
              <strong id="server-settings-port-state">-</strong>
            </article>
            <article class="status-card">
              <span class="status-label">Section PIN</span>
              <strong id="server-settings-section-pin-state">-</strong>
            </article>
          </div>

          <div id="server-settings-override" class="admin-placeholder server-settings-override">
            <p class="subtle">Loading server setting details...</p>
          </div>

          <div id="server-settings-loading" class="busy-indicator" hidden>
            <span class="busy-indicator-spinner" aria-hidden="true"></span>
            <span>Saving server settings and pushing a fresh backup to cloud.</span>
          </div>

          <form id="server-settings-form" class="admin-form">
            <div class="form-grid">
              <label class="field-stack">
                <span>Server URL</span>
                <input id="server-settings-url" type="text" autocomplete="off">
              </label>
              <label class="field-stack">
                <span>Server Port</span>
                <input id="server-settings-port" type="text" autocomplete="off" disabled>
              </label>
              <label class="field-stack">
                <span>Editing inactivity timeout (minutes)</span>
                <input id="server-settings-edit-idle-minutes" type="number" min="1" max="60" step="1" value="5" required>
                <small>Pause browser editing after inactivity. Unfinished form values stay in this tab.</small>
              </label>
            </div>

            <div class="toggle-row">
              <label class="check-line">
                <input id="server-settings-include-port" type="checkbox">
                <span>Include Port in URL</span>
              </label>
            </div>

          <div class="admin-card schedule-card">
            <div class="section-head compact-head schedule-toolbar-head">
              <h3>Current Schedules</h3>
              <div class="section-toggle-meta">
                <span id="sync-schedules-feedback" class="feedback">Waiting</span>
                <div class="button-row schedule-toolbar-actions">
                  <button type="submit" class="boss-button" id="save-server-settings-button">Save Settings</button>
                  <button type="button" class="ghost-button" id="sync-schedules-add">Add Schedule</button>
                  <button type="button" class="ghost-button" id="sync-schedules-edit">Edit Selected</button>
                  <button type="button" class="ghost-button boss-button-danger" id="sync-schedules-delete">Delete Selected</button>
                  <button type="button" class="ghost-button" id="sync-schedules-refresh">Refresh</button>
                </div>
              </div>
            </div>
            <p class="subtle">Changes are saved to the database immediately. Click Save Settings after editing schedules to refresh the full backup.</p>

            <div class="schedule-table-wrap schedule-history-table-wrap">
              <table class="schedule-table">
                <thead>
                  <tr>
                    <th>Name</th>
                    <th>Times</th>
                    <th>Actions</th>
                    <th>Enabled</th>
                    <th>Next Run</th>
                    <th>Status</th>
                    <th>Last Started</th>
                    <th>Last Success</th>
                  </tr>
                </thead>
                <tbody id="sync-schedule-table-body">
                  <tr><td colspan="8" class="empty-state">Loading schedules...</td></tr>
                </tbody>
              </table>
            </div>

            <div class="section-head compact-head schedule-toolbar-head">
              <h3>Run History</h3>
              <div class="section-toggle-meta">
                <label class="field-stack compact-filter" for="sync-run-history-filter">
                  <span class="subtle">Filter</span>
                  <select id="sync-run-history-filter">
                    <option value="all">All Runs</option>
                    <option value="manual">Manual Runs</option>
                    <option value="selected">Selected Schedule</option>
                  </select>
                </label>
                <span id="sync-run-history-count" class="feedback">0</span>
              </div>
            </div>
            <p class="subtle" id="sync-run-history-note">Select a schedule row to focus its recent history.</p>
            <p class="subtle" id="sync-run-history-count-note">Counts are shown as S (Sources) success/failed/skipped and E (EPG Sources) success/failed/skipped.</p>
            <div class="schedule-table-wrap schedule-history-table-wrap">
              <table class="schedule-table">
                <thead>
                  <tr>
                    <th>Started</th>
                    <th>Duration</th>
                    <th>Schedule</th>
                    <th>Device</th>
                    <th>Status</th>
                    <th>Scope</th>
                    <th>Counts</th>
                  </tr>
                </thead>
                <tbody id="sync-run-history-table-body">
                  <tr><td colspan="7" class="empty-state">Loading run history...</td></tr>
                </tbody>
              </table>
            </div>
          </div>

          </form>

          <div id="server-settings-result" class="admin-result">
            <p class="subtle">Server setting updates will report live-apply and backup status here.</p>
          </div>
        </div>
      </section>

      <section class="admin-panel collapsible-section is-collapsed" id="section-user-activity" data-collapsible data-pin-protected="false">
        <button type="button" class="section-toggle" data-section-toggle aria-expanded="false" aria-controls="section-user-activity-body">
          <span class="section-toggle-copy">
            <h2>User Activity</h2>
            <span class="subtle">Successful XC synchronization and playback activity.</span>
          </span>
          <span class="section-toggle-meta">
            <span id="user-activity-feedback" class="feedback">Waiting</span>
            <span class="section-toggle-icon" aria-hidden="true"></span>
          </span>
        </button>
        <div id="section-user-activity-body" class="section-body" hidden>
          <div class="section-head compact-head">
            <p class="subtle">Never-synced and stalest users appear first. Select a row to open that user in User Management.</p>
            <button type="button" class="ghost-button" id="refresh-user-activity">Refresh Activity</button>
          </div>
          <div class="schedule-table-wrap user-activity-table-wrap">
            <table class="schedule-table user-activity-table">
              <thead>
                <tr>
                  <th><button type="button" class="table-sort-button" data-user-activity-sort="name">User</button></th>
                  <th>Status</th>
                  <th><button type="button" class="table-sort-button" data-user-activity-sort="sync">Last Sync</button></th>
                  <th><button type="button" class="table-sort-button" data-user-activity-sort="played">Last Played</button></th>
                  <th>Stream</th>
                </tr>
              </thead>
              <tbody id="user-activity-table-body">
                <tr><td colspan="5" class="empty-state">Loading user activity...</td></tr>
              </tbody>
            </table>
          </div>
        </div>
      </section>

      <section class="admin-panel collapsible-section is-collapsed" id="section-user-snapshot" data-collapsible data-pin-protected="%s">
        <button type="button" class="section-toggle" data-section-toggle aria-expanded="false" aria-controls="section-user-snapshot-body">
          <span class="section-toggle-copy">
            <h2>User Management</h2>
          </span>
          <span class="section-toggle-meta">
            <span id="user-management-feedback" class="feedback">%s</span>
            <span class="section-toggle-icon" aria-hidden="true"></span>
          </span>
        </button>
        <div id="section-user-snapshot-body" class="section-body" hidden>
          <div class="section-head snapshot-toolbar">
            <label class="field-stack snapshot-filter-field" for="user-filter">
              <span>Filter Users</span>
              <input id="user-filter" type="search" autocomplete="off" spellcheck="false" placeholder="Name or ID" aria-controls="user-select">
            </label>
            <label class="field-stack snapshot-select-field" for="user-select">
              <span>Select User</span>
              <select id="user-select">
                <option value="">Loading users...</option>
              </select>
            </label>
            <div class="button-row snapshot-actions">
              <button type="button" class="ghost-button" id="refresh-users">Refresh Users</button>
              <button type="button" class="ghost-button" id="output-user-m3us">Output M3Us</button>
              <button type="button" class="ghost-button" id="toggle-user-creator">Add User</button>
              <button type="button" class="ghost-button" id="toggle-user-editor">Edit User</button>
            </div>
          </div>
          <div id="user-detail" class="admin-result snapshot-result">
            <p class="subtle">Loading users...</p>
          </div>
          <div id="user-editor-drawer" class="admin-placeholder user-editor-drawer" hidden>
            <div class="section-head compact-head user-editor-head">
              <div>
                <h3>Edit Selected User</h3>
              </div>
              <div class="section-toggle-meta">
                <button type="button" class="boss-button boss-button-danger" id="delete-user-button">Delete User</button>
                <span id="edit-user-feedback" class="feedback">Idle</span>
                <button type="button" class="ghost-button" id="reset-edit-user-password">Edit Layout Password</button>
              </div>
            </div>
            <div id="edit-user-loading" class="busy-indicator" hidden>
              <span class="busy-indicator-spinner" aria-hidden="true"></span>
              <span>Saving user changes. Backups and cloud sync can take a moment.</span>
            </div>
            <div id="edit-user-activity" class="user-activity-summary">
              <span class="subtle">Activity will load with the selected user.</span>
            </div>

            <form id="edit-user-form" class="admin-form">
              <div class="form-grid">
                <label class="field-stack">
                  <span>User Name</span>
                  <input id="edit-user-name" type="text" autocomplete="off" required>
                </label>
                <label class="field-stack">
                  <span>Email</span>
                  <input id="edit-user-email" type="email" autocomplete="off">
                </label>
              </div>
              <div class="toggle-row">
                <label class="check-line">
                  <input id="edit-user-enabled" type="checkbox">
                  <span>User Enabled</span>
                </label>
              </div>

              <div class="admin-card">
                <div class="section-head compact-head">
                  <h3>Assigned Layouts</h3>
                  <span class="subtle">Only enabled layouts can be assigned.</span>
                </div>
                <div id="edit-layout-selector" class="selector-list">
                  <p class="empty-state">Loading layout options...</p>
                </div>
              </div>

              <div class="admin-card">
                <div class="section-head compact-head">
                  <h3>Source Credentials</h3>
                  <span class="subtle">Stored upstream credentials are only shown after PIN unlock.</span>
                </div>
                <div id="edit-credential-editor" class="credential-grid">
                  <p class="empty-state">Loading source inputs...</p>
                </div>
              </div>

              <div class="button-row">
                <button type="submit" class="boss-button" id="save-user-button">Save Changes</button>
              </div>
            </form>

            <div id="edit-user-result" class="admin-result">
              <p class="subtle">Warnings, errors, and follow-up details for edit actions appear here.</p>
            </div>
          </div>
          <div id="user-create-drawer" class="admin-placeholder user-editor-drawer user-create-drawer" hidden>
            <div class="section-head compact-head user-editor-head">
              <div>
                <h3>Add User</h3>
              </div>
              <div class="section-toggle-meta">
                <span id="create-user-feedback" class="feedback">Idle</span>
              </div>
            </div>
            <div id="create-user-loading" class="busy-indicator" hidden>
              <span class="busy-indicator-spinner" aria-hidden="true"></span>
              <span>Creating user. Backups and cloud sync can take a moment.</span>
            </div>
            <form id="create-user-form" class="admin-form">
              <div class="form-grid">
                <label class="field-stack">
                  <span>User Name</span>
                  <input id="new-user-name" type="text" autocomplete="off" required>
                </label>
                <label class="field-stack">
                  <span>Email</span>
                  <input id="new-user-email" type="email" autocomplete="off">
                </label>
              </div>
              <div class="toggle-row">
                <label class="check-line">
                  <input id="new-user-enabled" type="checkbox" checked>
                  <span>User Enabled</span>
                </label>
              </div>

              <div class="admin-card">
                <div class="section-head compact-head">
                  <h3>Assign Layouts</h3>
                  <span class="subtle">Any enabled layout can be selected.</span>
                </div>
                <div id="layout-selector" class="selector-list">
                  <p class="empty-state">Loading layout options...</p>
                </div>
              </div>

              <div class="admin-card">
                <div class="section-head compact-head">
                  <h3>Source Credentials</h3>
                  <span class="subtle">Enter upstream credentials where needed.</span>
                </div>
                <div id="credential-editor" class="credential-grid">
                  <p class="empty-state">Loading source inputs...</p>
                </div>
              </div>

              <div class="button-row">
                <button type="submit" class="boss-button" id="create-user-button">Create User</button>
              </div>
            </form>
            <div id="create-user-result" class="admin-result">
              <p class="subtle">Warnings, errors, and follow-up details for create actions appear here.</p>
            </div>
          </div>
        </div>
      </section>

      <section class="admin-panel collapsible-section is-collapsed" id="section-paired-devices" data-collapsible data-pin-protected="%s">
        <button type="button" class="section-toggle" data-section-toggle aria-expanded="false" aria-controls="section-paired-devices-body">
          <span class="section-toggle-copy"><h2>Paired Devices</h2></span>
          <span class="section-toggle-meta">
            <span id="paired-devices-feedback" class="feedback">%s</span>
            <span class="section-toggle-icon" aria-hidden="true"></span>
          </span>
        </button>
        <div id="section-paired-devices-body" class="section-body" hidden>
          <div class="paired-device-toolbar">
            <div>
              <h3>Pair another IPTVBoss device</h3>
              <p class="subtle">In desktop XC Settings, enter this server URL and the single-use code.</p>
              <p><code id="pairing-server-url">Loading server URL…</code></p>
            </div>
            <button type="button" class="boss-button" id="generate-pairing-code">Generate Pairing Code</button>
          </div>
          <div class="pairing-code-card" id="pairing-code-card" hidden>
            <div class="pairing-code-copy-row">
              <span class="status-label">Click to copy pairing code:</span>
              <button type="button" id="pairing-code-value" class="pairing-code-value" title="Copy pairing code">-</button>
            </div>
            <span id="pairing-code-expiry" class="subtle">Not active</span>
          </div>
          <div class="schedule-table-wrap paired-device-table-wrap">
            <table class="schedule-table paired-device-table">
              <thead><tr><th>Device</th><th>Status</th><th>Created</th><th>Last Seen</th><th>Editor</th><th>Action</th></tr></thead>
              <tbody id="paired-devices-table-body"></tbody>
            </table>
          </div>
        </div>
      </section>

      <section class="admin-panel restore-link-panel collapsible-section is-collapsed" id="section-link-restore" data-collapsible data-pin-protected="%s">
        <button type="button" class="section-toggle" data-section-toggle aria-expanded="false" aria-controls="section-link-restore-body">
          <span class="section-toggle-copy">
            <h2>Link Restore</h2>
          </span>
          <span class="section-toggle-meta">
            <span id="link-restore-feedback" class="feedback">%s</span>
            <span class="section-toggle-icon" aria-hidden="true"></span>
          </span>
        </button>
        <div id="section-link-restore-body" class="section-body" hidden>
          <div class="restore-link-warning">
            <h3>Replace the active XC database</h3>
            <p>This restores a database backup from a Dropbox, Google Drive, or other HTTP(S) link. Users, layouts, settings, and stream credentials may change. The server administrator and API keys remain server-local.</p>
            <p>A verified local safety backup is created first. After restore, XC Server checks the restored cloud provider for a newer backup.</p>
          </div>
          <form id="link-restore-form" class="admin-form">
            <label class="field-stack" for="link-restore-url">
              <span>Database backup link</span>
              <input id="link-restore-url" type="url" autocomplete="off" spellcheck="false" placeholder="https://..." required>
            </label>
            <div class="button-row">
              <button type="submit" class="boss-button boss-button-danger" id="link-restore-submit">Restore Database</button>
            </div>
          </form>
          <div id="link-restore-progress" class="busy-indicator" hidden>
            <span class="busy-indicator-spinner" aria-hidden="true"></span>
            <span id="link-restore-progress-message">Preparing restore...</span>
          </div>
          <div id="link-restore-result" class="admin-result" aria-live="polite">
            <p class="subtle">Restore progress, cloud warnings, and rollback results appear here.</p>
          </div>
        </div>
      </section>

      <section class="admin-panel collapsible-section is-collapsed" id="section-api-keys" data-collapsible data-pin-protected="%s">
        <button type="button" class="section-toggle" data-section-toggle aria-expanded="false" aria-controls="section-api-keys-body">
          <span class="section-toggle-copy"><h2>API Keys</h2></span>
          <span class="section-toggle-meta">
            <span id="api-keys-feedback" class="feedback">%s</span>
            <span class="section-toggle-icon" aria-hidden="true"></span>
          </span>
        </button>
        <div id="section-api-keys-body" class="section-body" hidden>
          <div class="admin-card">
            <div class="section-head compact-head">
              <div>
                <h3>Paired reload credentials</h3>
                <p class="subtle">These credentials are created automatically for paired devices. Revoke access from the Paired Devices section.</p>
              </div>
            </div>
            <hr>
            <div class="section-head compact-head">
              <div><h3>External Automation Keys</h3><p class="subtle">Named keys for scripts and tools that use the documented /api/v1 endpoints.</p></div>
              <button type="button" class="boss-button" id="open-external-api-key-modal">Create Key</button>
            </div>
            <div id="reload-api-key-secret" class="admin-result" hidden>
              <p><strong>Copy this key now. It will not be shown again.</strong></p>
              <div class="pairing-code-copy-row">
                <code id="reload-api-key-secret-value"></code>
                <button type="button" class="ghost-button" id="copy-reload-api-key">Copy</button>
                <button type="button" class="ghost-button" id="hide-reload-api-key">Hide</button>
              </div>
            </div>
            <div class="schedule-table-wrap">
              <table class="schedule-table">
                <thead><tr><th>Name</th><th>Permissions</th><th>Prefix</th><th>Status</th><th>Last used</th><th>Created</th><th>Actions</th></tr></thead>
                <tbody id="api-keys-table-body"></tbody>
              </table>
            </div>
            <hr>
            <div class="section-head compact-head"><div><h3>User Operations</h3><p class="subtle">Pending console and automation changes. Payloads and secrets are never displayed.</p></div><button type="button" class="ghost-button" id="refresh-api-operations">Refresh</button></div>
            <div class="schedule-table-wrap"><table class="schedule-table">
              <thead><tr><th>Operation</th><th>Type</th><th>Target</th><th>State</th><th>Updated</th><th>Actions</th></tr></thead>
              <tbody id="api-operations-table-body"><tr><td colspan="6" class="empty-state">No operations loaded.</td></tr></tbody>
            </table></div>
          </div>
        </div>
      </section>

      <section class="admin-panel collapsible-section is-collapsed" id="section-security" data-collapsible>
        <button type="button" class="section-toggle" data-section-toggle aria-expanded="false" aria-controls="section-security-body">
          <span class="section-toggle-copy"><h2>Console Security</h2></span>
          <span class="section-toggle-meta">
            <span id="section-security-feedback" class="feedback">Loading</span>
            <span class="section-toggle-icon" aria-hidden="true"></span>
          </span>
        </button>
        <div id="section-security-body" class="section-body" hidden>
          <div id="section-pin-upgrade-notice" class="account-warning" hidden>
            Your current console password is temporarily unlocking protected sections. Replace it with a six-digit PIN below.
          </div>
          <div class="security-layout">
          <section class="security-card security-card-2fa" aria-labelledby="two-factor-title">
            <div class="section-head security-card-head">
              <div>
                <p class="security-card-eyebrow">Account protection</p>
                <h3 id="two-factor-title">Two-factor authentication</h3>
                <p class="subtle">Require an authenticator-app or recovery code after the account password.</p>
              </div>
              <span id="totp-feedback" class="feedback security-status">Loading</span>
            </div>
            <form id="totp-enroll-form" class="admin-form account-form" hidden>
              <label class="field-stack">
                <span>Current console account password</span>
                <input id="totp-enroll-password" type="password" autocomplete="current-password" required>
              </label>
              <div class="button-row"><button class="boss-button" type="submit">Set up authenticator</button></div>
            </form>
            <form id="totp-confirm-form" class="admin-form account-form" hidden>
              <div class="totp-enrollment-grid">
                <div class="totp-qr-wrap"><img id="totp-qr-code" class="totp-qr-code" alt="Authenticator enrollment QR code"></div>
                <div class="totp-enrollment-copy">
                  <p class="security-step-label">Finish setup</p>
                  <h4>Connect your authenticator</h4>
                  <p>Scan the QR code with your authenticator app. If scanning is unavailable, enter this key manually:</p>
                  <code id="totp-manual-key" class="totp-manual-key"></code>
                </div>
              </div>
              <label class="field-stack">
                <span>Six-digit authenticator code</span>
                <input id="totp-confirm-code" inputmode="numeric" autocomplete="one-time-code" pattern="[0-9]{6}" maxlength="6" required>
              </label>
              <div class="button-row"><button class="boss-button" type="submit">Verify and enable</button></div>
            </form>
            <div id="totp-enabled-actions" hidden>
              <div class="security-summary-line">
                <span class="security-summary-icon" aria-hidden="true">&#10003;</span>
                <div>
                  <strong>Your account is protected</strong>
                  <p class="subtle"><span id="totp-recovery-count">0</span> unused recovery codes remain.</p>
                </div>
              </div>
              <div class="totp-action-grid">
                <form id="totp-regenerate-form" class="admin-form security-action-card">
                  <p class="security-card-eyebrow">Recovery access</p>
                  <h4>Generate new recovery codes</h4>
                  <p class="subtle">Replace your existing one-time codes if they are lost or exposed.</p>
                  <label class="field-stack"><span>Current password</span><input id="totp-regenerate-password" type="password" autocomplete="current-password" required></label>
                  <label class="field-stack"><span>Authenticator code</span><input id="totp-regenerate-code" inputmode="numeric" autocomplete="one-time-code" pattern="[0-9]{6}" maxlength="6" required></label>
                  <div class="button-row"><button class="ghost-button" type="submit">Replace recovery codes</button></div>
                </form>
                <form id="totp-disable-form" class="admin-form security-action-card security-danger-card">
                  <p class="security-card-eyebrow">Danger zone</p>
                  <h4>Disable two-factor authentication</h4>
                  <p class="subtle">This reduces account protection and signs out every browser.</p>
                  <label class="field-stack"><span>Current password</span><input id="totp-disable-password" type="password" autocomplete="current-password" required></label>
                  <label class="field-stack"><span>Authenticator or recovery code</span><input id="totp-disable-code" autocomplete="one-time-code" required></label>
                  <div class="button-row"><button class="boss-button boss-button-danger" type="submit">Disable 2FA</button></div>
                </form>
              </div>
            </div>
            <div id="totp-recovery-panel" class="admin-result security-recovery-panel" hidden>
              <h4>Save these recovery codes now</h4>
              <p>Each code works once. They cannot be displayed again.</p>
              <pre id="totp-recovery-codes" class="totp-recovery-codes"></pre>
              <div class="button-row">
                <button id="totp-copy-recovery" class="ghost-button" type="button">Copy codes</button>
                <button id="totp-print-recovery" class="ghost-button" type="button">Print</button>
                <button id="totp-finish-recovery" class="boss-button" type="button">I saved these codes</button>
              </div>
            </div>
          </section>
          <section class="security-card" aria-labelledby="section-pin-title">
          <form id="section-security-form" class="admin-form account-form security-pin-form">
            <div class="section-head security-card-head">
              <div>
                <p class="security-card-eyebrow">Protected sections</p>
                <h3 id="section-pin-title">Section PIN</h3>
                <p class="subtle">Choose which sensitive console areas require an additional six-digit PIN.</p>
              </div>
            </div>
            <div class="form-grid">
              <label class="field-stack">
                <span>New section PIN <small>(leave blank to keep it)</small></span>
                <input id="section-security-pin" type="password" inputmode="numeric" autocomplete="new-password" minlength="6" maxlength="6" pattern="[0-9]{6}">
              </label>
              <label class="field-stack">
                <span>Confirm new section PIN</span>
                <input id="section-security-pin-confirmation" type="password" inputmode="numeric" autocomplete="new-password" minlength="6" maxlength="6" pattern="[0-9]{6}">
              </label>
            </div>
            <fieldset class="api-key-permissions security-lock-options">
              <legend>Require PIN unlock for</legend>
              <div class="security-lock-grid">
                <label class="check-line security-lock-option"><input type="checkbox" data-section-lock="logViewing"> <span>Log viewing</span></label>
                <label class="check-line security-lock-option"><input type="checkbox" data-section-lock="logDownloading"> <span>Log downloading</span></label>
                <label class="check-line security-lock-option"><input type="checkbox" data-section-lock="metadata"> <span>Boss Metadata</span></label>
                <label class="check-line security-lock-option"><input type="checkbox" data-section-lock="serverSettings"> <span>Server Settings</span></label>
                <label class="check-line security-lock-option"><input type="checkbox" data-section-lock="users"> <span>User Management</span></label>
                <label class="check-line security-lock-option"><input type="checkbox" data-section-lock="pairedDevices"> <span>Paired Devices</span></label>
                <label class="check-line security-lock-option"><input type="checkbox" data-section-lock="linkRestore"> <span>Link Restore</span></label>
                <label class="check-line security-lock-option"><input type="checkbox" data-section-lock="apiKeys"> <span>API Keys</span></label>
              </div>
            </fieldset>
            <div class="security-save-area">
            <label class="field-stack security-current-password">
              <span>Current console account password</span>
              <input id="section-security-current-password" type="password" autocomplete="current-password" required>
            </label>
            <div class="security-save-copy">
              <p class="subtle">Security changes are server-local and revoke any active section unlocks.</p>
              <button type="submit" class="boss-button" id="section-security-save">Save Security</button>
            </div>
            </div>
          </form>
          </section>
          </div>
        </div>
      </section>

      <section class="admin-panel collapsible-section is-collapsed" id="section-account" data-collapsible>
        <button type="button" class="section-toggle" data-section-toggle aria-expanded="false" aria-controls="section-account-body">
          <span class="section-toggle-copy"><h2>Administrator Account</h2></span>
          <span class="section-toggle-meta">
            <span id="account-feedback" class="feedback">Signed in as %s</span>
            <span class="section-toggle-icon" aria-hidden="true"></span>
          </span>
        </button>
        <div id="section-account-body" class="section-body" hidden>
          <div class="account-warning">
            Saving changes signs out every browser and revokes all trusted-browser access.
          </div>
          <form id="account-form" class="admin-form account-form">
            <div class="form-grid">
              <label class="field-stack">
                <span>Username</span>
                <input id="account-username" name="username" value="%s" autocomplete="username" minlength="3" maxlength="64" required>
              </label>
              <label class="field-stack">
                <span>Current password</span>
                <input id="account-current-password" name="currentPassword" type="password" autocomplete="current-password" required>
              </label>
              <label class="field-stack">
                <span>New password <small>(leave blank to keep it)</small></span>
                <input id="account-new-password" name="newPassword" type="password" autocomplete="new-password" minlength="12">
              </label>
              <label class="field-stack">
                <span>Confirm new password</span>
                <input id="account-password-confirmation" name="passwordConfirmation" type="password" autocomplete="new-password" minlength="12">
              </label>
            </div>
            <div class="button-row">
              <button type="submit" class="boss-button" id="account-save">Save Account and Sign Out</button>
            </div>
          </form>
        </div>
      </section>

    </section>
    <div id="boss-toast-region" class="toast-region" aria-live="polite" aria-atomic="false"></div>
    <div id="external-api-key-modal" class="modal-backdrop" hidden>
      <div class="modal-card api-key-modal-card" role="dialog" aria-modal="true" aria-labelledby="external-api-key-title" aria-describedby="external-api-key-description">
        <div class="section-head compact-head">
          <h3 id="external-api-key-title">Create Automation Key</h3>
        </div>
        <p id="external-api-key-description" class="subtle">Create a named key for a script or automation tool. The secret is shown only once.</p>
        <form id="external-api-key-form" class="admin-form">
          <div class="form-grid">
            <label class="field-stack"><span>Name</span><input id="external-api-key-name" maxlength="100" autocomplete="off" required placeholder="Home automation"></label>
            <label class="field-stack"><span>Expires (optional)</span><input id="external-api-key-expiry" type="datetime-local"></label>
          </div>
          <fieldset class="api-key-permissions"><legend>Permissions</legend>
            <div class="api-key-permission-list">
              <label class="check-line"><input type="checkbox" name="external-api-scope" value="users:read"> <span>Read users and metadata</span></label>
              <label class="check-line"><input type="checkbox" name="external-api-scope" value="users:write"> <span>Create, edit, and reset users</span></label>
              <label class="check-line"><input type="checkbox" name="external-api-scope" value="users:delete"> <span>Delete users</span></label>
            </div>
          </fieldset>
          <p class="subtle">Non-expiring keys remain valid until they are rotated or revoked.</p>
          <div class="button-row">
            <button type="submit" class="boss-button" id="create-external-api-key">Create Key</button>
            <button type="button" class="ghost-button" id="cancel-external-api-key">Cancel</button>
          </div>
        </form>
      </div>
    </div>
    <div id="admin-unlock-modal" class="modal-backdrop" hidden>
      <div class="modal-card" role="dialog" aria-modal="true" aria-labelledby="admin-unlock-title">
        <div class="section-head compact-head">
          <h3 id="admin-unlock-title">PIN Unlock</h3>
        </div>
        <p id="admin-unlock-description" class="subtle">Enter your six-digit section PIN to continue.</p>
        <form id="admin-unlock-form" class="admin-form">
          <label class="field-stack">
            <span id="admin-unlock-field-label">Section PIN</span>
            <input id="admin-unlock-password" type="password" inputmode="numeric" autocomplete="off" maxlength="6" required>
          </label>
          <p id="admin-unlock-error" class="feedback" hidden>Invalid section PIN.</p>
          <div class="button-row">
            <button type="submit" class="boss-button">Unlock</button>
            <button type="button" class="ghost-button" id="admin-unlock-cancel">Cancel</button>
          </div>
        </form>
      </div>
    </div>
    <div id="edit-unsaved-modal" class="modal-backdrop" hidden>
      <div class="modal-card" role="dialog" aria-modal="true" aria-labelledby="edit-unsaved-title">
        <div class="section-head compact-head">
          <h3 id="edit-unsaved-title">Unsaved Changes</h3>
        </div>
        <p id="edit-unsaved-message" class="subtle">You have unsaved changes. What do you want to do?</p>
        <div class="button-row">
          <button type="button" class="boss-button" id="edit-unsaved-save">Save</button>
          <button type="button" class="ghost-button" id="edit-unsaved-discard">Discard</button>
          <button type="button" class="ghost-button" id="edit-unsaved-cancel">Keep Editing</button>
        </div>
      </div>
    </div>
    <div id="sync-modal" class="modal-backdrop" hidden>
      <div class="modal-card sync-modal-card" role="dialog" aria-modal="true" aria-labelledby="sync-modal-title">
        <div class="section-head compact-head">
          <h3 id="sync-modal-title">Start Sync</h3>
        </div>
        <p class="subtle">Choose what to sync and which sources to include. Leaving everything blank falls back to a full sync.</p>
        <form id="sync-form" class="admin-form">
          <div class="toggle-row sync-toggle-row">
            <label class="check-line">
              <input id="sync-sources-check" type="checkbox" checked>
              <span>Sync Sources</span>
            </label>
            <label class="check-line">
              <input id="sync-epgs-check" type="checkbox" checked>
              <span>Sync EPGs</span>
            </label>
            <label class="check-line">
              <input id="sync-output-m3u-check" type="checkbox" checked>
              <span>Output M3U</span>
            </label>
            <label class="check-line">
              <input id="sync-output-xml-check" type="checkbox" checked>
              <span>Output XML</span>
            </label>
          </div>

          <div class="sync-modal-grid">
            <article class="admin-card">
              <div class="section-head compact-head">
                <h3>Sources</h3>
                <span class="subtle">Leave none selected to include all sources.</span>
              </div>
              <div id="sync-source-list" class="selector-list sync-selector-list">
                <p class="empty-state">Loading sources...</p>
              </div>
            </article>
            <article class="admin-card">
              <div class="section-head compact-head">
                <h3>EPG Sources</h3>
                <span class="subtle">Leave none selected to include all EPG sources.</span>
              </div>
              <div id="sync-epg-list" class="selector-list sync-selector-list">
                <p class="empty-state">Loading EPG sources...</p>
              </div>
            </article>
          </div>

          <p id="sync-modal-feedback" class="feedback" aria-live="polite"></p>
          <div class="button-row">
            <button type="submit" class="boss-button" id="sync-modal-start">Start Sync</button>
            <button type="button" class="ghost-button" id="sync-modal-cancel">Cancel</button>
          </div>
        </form>
      </div>
    </div>
    <div id="sync-schedule-modal" class="modal-backdrop" hidden>
      <div class="modal-card schedule-modal-card" role="dialog" aria-modal="true" aria-labelledby="sync-schedule-modal-title">
        <div class="section-head compact-head">
          <h3 id="sync-schedule-modal-title">Sync Schedule</h3>
        </div>
        <p class="subtle">Create or edit a scheduled run. Leaving all action toggles off keeps the legacy full-sync behavior.</p>
        <form id="sync-schedule-form" class="admin-form">
          <input id="sync-schedule-id" type="hidden">
          <div class="form-grid">
            <label class="field-stack">
              <span>Schedule Name</span>
              <input id="sync-schedule-name" type="text" autocomplete="off" required>
            </label>
            <label class="check-line schedule-enabled-line">
              <input id="sync-schedule-enabled" type="checkbox" checked>
              <span>Enabled</span>
            </label>
          </div>

          <div class="admin-card">
            <div class="section-head compact-head">
              <h3>Trigger Times</h3>
              <span class="subtle">Add one or more times in 24-hour format.</span>
            </div>
            <div id="sync-schedule-time-list" class="selector-list schedule-time-list">
              <p class="empty-state">Loading times...</p>
            </div>
            <div class="schedule-time-entry-row">
              <label class="field-stack schedule-time-field">
                <span>Time</span>
                <input id="sync-schedule-time-input" type="time" step="60">
              </label>
              <button type="button" class="ghost-button" id="sync-schedule-add-time">Add Time</button>
              <button type="button" class="ghost-button" id="sync-schedule-remove-time">Remove Selected</button>
              <p id="sync-schedule-modal-feedback" class="feedback schedule-time-feedback" aria-live="polite"></p>
            </div>
          </div>

          <div class="toggle-row sync-toggle-row">
            <label class="check-line">
              <input id="sync-schedule-sync-sources-check" type="checkbox" checked>
              <span>Sync Sources</span>
            </label>
            <label class="check-line">
              <input id="sync-schedule-sync-epgs-check" type="checkbox" checked>
              <span>Sync EPGs</span>
            </label>
            <label class="check-line">
              <input id="sync-schedule-output-m3u-check" type="checkbox" checked>
              <span>Output M3U</span>
            </label>
            <label class="check-line">
              <input id="sync-schedule-output-xml-check" type="checkbox" checked>
              <span>Output XML</span>
            </label>
          </div>

          <div class="sync-modal-grid">
            <article class="admin-card">
              <div class="section-head compact-head">
                <h3>Sources</h3>
                <span class="subtle">Select the sources that this schedule should sync.</span>
              </div>
              <div class="button-row selector-actions">
                <button type="button" class="ghost-button" id="sync-schedule-select-all-sources">Select All</button>
                <button type="button" class="ghost-button" id="sync-schedule-clear-all-sources">Clear All</button>
              </div>
              <div id="sync-schedule-source-list" class="selector-list sync-selector-list">
                <p class="empty-state">Loading sources...</p>
              </div>
            </article>
            <article class="admin-card">
              <div class="section-head compact-head">
                <h3>EPG Sources</h3>
                <span class="subtle">Select the EPG sources that this schedule should sync.</span>
              </div>
              <div class="button-row selector-actions">
                <button type="button" class="ghost-button" id="sync-schedule-select-all-epgs">Select All</button>
                <button type="button" class="ghost-button" id="sync-schedule-clear-all-epgs">Clear All</button>
              </div>
              <div id="sync-schedule-epg-list" class="selector-list sync-selector-list">
                <p class="empty-state">Loading EPG sources...</p>
              </div>
            </article>
          </div>

          <div class="button-row">
            <button type="submit" class="boss-button" id="sync-schedule-save">Save Schedule</button>
            <button type="button" class="ghost-button" id="sync-schedule-cancel">Cancel</button>
          </div>
        </form>
      </div>
    </div>
  </main>

  <div id="boss-config" hidden
       data-csrf-token=%s
       data-pin-configured="%s" data-pin-upgrade-required="%s"
       data-require-log-viewing="%s" data-require-log-downloading="%s"
       data-require-metadata="%s" data-require-settings="%s" data-require-users="%s"
       data-require-paired-devices="%s" data-require-link-restore="%s" data-require-api-keys="%s"
       data-show-cloud-provider-links="%s" data-show-tiny-url-links="%s"
       data-poll-ms="10000"></div>
  <script src="/xcserver/boss.js?v=%s"></script>
</body>
</html>
""".formatted(IPTVBoss.getVersion(), Long.toHexString(System.currentTimeMillis()), IPTVBoss.getVersion(),
                locks.logViewing(), IPTVBoss.getXCServer().isTestingServer() ? "Testing server" : "Primary server",
                locks.metadata(), locks.serverSettings(), protectedSectionFeedback, locks.users(),
                protectedSectionFeedback, locks.pairedDevices(), locks.pairedDevices() ? protectedSectionFeedback : "",
                locks.linkRestore(), locks.linkRestore() ? protectedSectionFeedback : "", locks.apiKeys(),
                locks.apiKeys() ? protectedSectionFeedback : "", escapeHtml(adminUsername()),
                escapeHtml(adminUsername()), quoteForScript(csrfToken), security.hasSectionPin(),
                security.sectionPinUpgradeRequired(), locks.logViewing(), locks.logDownloading(), locks.metadata(),
                locks.serverSettings(), locks.users(), locks.pairedDevices(), locks.linkRestore(), locks.apiKeys(),
                showCloudProviderLinks, showTinyUrlLinks, Long.toHexString(System.currentTimeMillis()));
    }

    /**
     * Escapes the administrator name before it goes into both the Signed in as text and the
     * account-username value attribute. Escaping the double quote is what keeps the value
     * attribute closed at the right place. The input must be non-null, which adminUsername
     * guarantees by never returning null.
     */
    private String escapeHtml(String value) {
        // The ampersand is replaced first. Otherwise the & inside entities produced by the later
        // replacements would be escaped again, turning < into &amp;lt;. For example, Tom & "Jerry"
        // <x> becomes Tom &amp; &quot;Jerry&quot; &lt;x&gt;.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Produces the whole data-csrf-token attribute value, including its surrounding double quotes,
     * because the template writes that attribute as =%s with no quotes of its own. Example: ab"c
     * becomes "ab\"c", and x\y becomes "x\\y". The empty string becomes "", which is still a valid
     * quoted attribute.
     */
    private String quoteForScript(String value) {
        // Backslashes are doubled before quotes are escaped. In the reverse order, the backslash
        // added in front of each quote would itself be doubled: a"b would become a\\"b, where the
        // pair is an escaped backslash and the quote stands bare. This order gives a\"b instead.
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Returns the name shown in the Account section. It falls back to "admin" when the server, its
     * security object, or a usable username is absent, so the result is never null. That matters
     * because escapeHtml would throw on null.
     */
    private String adminUsername() {
        XCServer server = IPTVBoss.getXCServer();
        // Both null checks are needed. The first guards the server itself, and the second guards
        // its security object before username() is called on it. If either is null, control falls
        // through to the "admin" default below.
        if (server != null && server.getBossAdminSecurity() != null) {
            // The username is used as returned; surrounding spaces are not trimmed. For example, "
            // bob " is displayed with its spaces.
            String username = server.getBossAdminSecurity().username();
            // Null and whitespace-only names both map to "admin". For example, "  " is blank and
            // yields admin, while "ops" is returned as is. The null test must come first, because
            // isBlank on null would throw.
            return username != null && !username.isBlank() ? username : "admin";
        }
        // Reached only when the server or its BossAdminSecurity is null, giving the same default
        // as the blank-name case.
        return "admin";
    }
}
