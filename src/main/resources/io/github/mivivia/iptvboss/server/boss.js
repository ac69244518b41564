// IPTVBoss XC Server Console: navigation, status, editor lease, sync, logs, metadata, server
// settings and schedules, user activity and management, paired devices and link restore;
// console security (two-factor login, section PIN), administrator account and API keys.
// window.BossConsole holds the shared helpers for further sections.
(function () {
  'use strict';

  var config = document.getElementById('boss-config');
  var csrfToken = config ? config.getAttribute('data-csrf-token') || '' : '';
  var pollMs = config ? parseInt(config.getAttribute('data-poll-ms'), 10) || 10000 : 10000;
  var admin = '/boss.php/admin/';

  // ---------------------------------------------------------------- shared helpers

  function byId(id) {
    return document.getElementById(id);
  }

  function setText(id, text) {
    var element = byId(id);
    if (element) {
      element.textContent = text;
    }
  }

  function on(id, event, handler) {
    var element = byId(id);
    if (element) {
      element.addEventListener(event, handler);
    }
  }

  /** JSON request to the server; changes carry the page's CSRF token. Rejects with the server's message. */
  function api(method, path, body) {
    var options = { method: method, credentials: 'same-origin', headers: {} };
    if (method !== 'GET') {
      options.headers['X-CSRF-Token'] = csrfToken;
    }
    if (body !== undefined) {
      options.headers['Content-Type'] = 'application/json';
      options.body = JSON.stringify(body);
    }
    return fetch(path.charAt(0) === '/' ? path : admin + path, options).then(function (response) {
      return response.text().then(function (text) {
        var answer;
        try {
          answer = text ? JSON.parse(text) : {};
        } catch (e) {
          answer = { message: text };
        }
        if (response.status === 423) {
          unlockedUntil = 0;
        }
        if (!response.ok) {
          throw new Error(answer.message || ('HTTP ' + response.status));
        }
        return answer;
      });
    });
  }

  /** Shows a result or an error in a section's feedback element. */
  function feedback(id, text, tone) {
    var element = byId(id);
    if (element) {
      element.textContent = text;
      element.setAttribute('data-tone', tone || 'ok');
    }
  }

  /** Runs a request with a feedback element: busy, then the answer's message or the error. */
  function act(feedbackId, promise, done) {
    feedback(feedbackId, 'Working…', 'busy');
    return promise.then(function (answer) {
      feedback(feedbackId, answer.message || 'Loaded', 'ok');
      if (done) {
        done(answer);
      }
      return answer;
    }, function (error) {
      feedback(feedbackId, error.message, 'error');
      throw error;
    });
  }

  /** Builds an element: el('td', {className: 'x'}, ['text', child]). */
  function el(tag, attributes, children) {
    var element = document.createElement(tag);
    Object.keys(attributes || {}).forEach(function (name) {
      element[name] = attributes[name];
    });
    (children || []).forEach(function (child) {
      element.appendChild(typeof child === 'string' ? document.createTextNode(child) : child);
    });
    return element;
  }

  function fill(element, children) {
    if (element) {
      element.textContent = '';
      children.forEach(function (child) {
        element.appendChild(child);
      });
    }
  }

  function empty(text, tag) {
    return el(tag || 'p', { className: 'empty-state' }, [text]);
  }

  function formatTime(millis) {
    return millis > 0 ? new Date(millis).toLocaleString() : 'Never';
  }

  /** Checkbox lines for items {id, name}; checked ids are ticked. */
  function checkList(container, items, checkedIds, emptyText) {
    fill(container, items.length ? items.map(function (item) {
      return el('label', { className: 'check-line' }, [
        el('input', { type: 'checkbox', value: String(item.id), checked: checkedIds.indexOf(item.id) >= 0 }),
        el('span', {}, [' ' + item.name])
      ]);
    }) : [empty(emptyText)]);
  }

  function checkedIds(container) {
    return Array.prototype.map.call(container.querySelectorAll('input[type=checkbox]:checked'), function (box) {
      return parseInt(box.value, 10);
    });
  }

  function tickAll(container, ticked) {
    Array.prototype.forEach.call(container.querySelectorAll('input[type=checkbox]'), function (box) {
      box.checked = ticked;
    });
  }

  /** Ticked ids of a picker; all ticked means all, sent as an empty list. */
  function pickedIds(container) {
    var all = container.querySelectorAll('input[type=checkbox]').length;
    var ids = checkedIds(container);
    return ids.length === all ? [] : ids;
  }

  function showModal(id, shown) {
    var modal = byId(id);
    if (modal) {
      modal.hidden = !shown;
    }
  }

  // Sections refresh through this registry when opened, and on their Refresh buttons.
  var refreshers = {};

  function onRefresh(sectionId, refresher) {
    refreshers[sectionId] = refresher;
  }

  function stamp() {
    setText('last-refresh', 'Last refresh: ' + new Date().toLocaleTimeString());
  }

  function refreshSection(sectionId) {
    var refresher = refreshers[sectionId];
    if (!refresher) {
      return Promise.resolve();
    }
    return Promise.resolve(refresher()).then(stamp, function () { });
  }

  // Section PIN: an action guarded by a data-require-* flag that is on runs once the section PIN
  // (or, while no PIN is set, the console password) is given; the server keeps the unlock for
  // fifteen minutes, and answers 423 once it has run out.
  var unlockedUntil = 0;
  var pendingUnlock = null;

  function requires(flag) {
    return !!config && config.getAttribute('data-require-' + flag.replace(/[A-Z]/g, function (letter) {
      return '-' + letter.toLowerCase();
    })) === 'true';
  }

  /** Runs an action that a section PIN may guard, asking for the PIN first when needed. */
  function gated(flag, action) {
    if (!requires(flag) || Date.now() < unlockedUntil) {
      return action();
    }
    if (pendingUnlock) {
      return Promise.resolve();
    }
    return new Promise(function (resolve) {
      pendingUnlock = function (unlocked) {
        resolve(unlocked ? action() : undefined);
      };
      askUnlock();
    });
  }

  function sectionOpen(sectionId) {
    var section = byId(sectionId);
    return !!section && !section.classList.contains('is-collapsed');
  }

  function openSection(sectionId, opened) {
    var section = byId(sectionId);
    if (!section) {
      return;
    }
    var toggle = section.querySelector('[data-section-toggle]');
    var body = byId(toggle.getAttribute('aria-controls'));
    section.classList.toggle('is-collapsed', !opened);
    toggle.setAttribute('aria-expanded', String(opened));
    body.hidden = !opened;
    if (opened) {
      refreshSection(sectionId);
    }
  }

  var state = { status: {}, editing: false, lastActivity: Date.now(), sources: [], epgSources: [], layouts: [], users: [] };

  window.BossConsole = {
    api: api, feedback: feedback, act: act, el: el, fill: fill, byId: byId, setText: setText,
    onRefresh: onRefresh, refreshSection: refreshSection, openSection: openSection, gated: gated,
    formatTime: formatTime, state: state
  };

  // ---------------------------------------------------------------- 1 navigation

  Array.prototype.forEach.call(document.querySelectorAll('[data-section-toggle]'), function (toggle) {
    toggle.addEventListener('click', function () {
      var section = toggle.closest('[data-collapsible]');
      openSection(section.id, section.classList.contains('is-collapsed'));
    });
  });

  Array.prototype.forEach.call(document.querySelectorAll('[data-nav-target]'), function (link) {
    link.addEventListener('click', function () {
      var target = link.getAttribute('data-nav-target');
      if (!sectionOpen(target)) {
        openSection(target, true);
      }
      var menu = link.closest('details');
      if (menu) {
        menu.open = false;
      }
      byId(target).scrollIntoView({ behavior: 'smooth', block: 'start' });
    });
  });

  // ---------------------------------------------------------------- status, reload, editor lease

  function note(text) {
    var element = byId('hero-action-note');
    if (element) {
      element.textContent = text;
      element.hidden = !text;
    }
  }

  function showLease(status) {
    var lease = status.editorLease;
    state.editing = !!status.consoleEditing;
    var held = lease && lease.active && !state.editing;
    setText('editor-lease-title', state.editing ? 'Editing' : 'Console is read-only');
    setText('editor-lease-message', state.editing
      ? 'This console holds the database editor lease; paired desktops stay read-only until you end editing.'
      : held ? 'The database is being edited by ' + lease.ownerType + ' on ' + lease.host + '.'
        : 'Nobody is editing the database. Begin Editing to change server data.');
    byId('editor-lease-banner').setAttribute('data-tone', state.editing ? 'ok' : held ? 'busy' : 'idle');
    byId('editor-lease-begin').hidden = state.editing || held;
    byId('editor-lease-takeover').hidden = !held;
    byId('editor-lease-end').hidden = !state.editing;
  }

  function refresh() {
    return api('GET', 'status').then(function (status) {
      state.status = status;
      setText('status-sync', status.syncRunning ? 'Running' : (status.startupState === 'BOOTSTRAP_REQUIRED' ? 'Waiting for database' : 'Idle'));
      setText('refresh-state', status.refreshState || 'Waiting');
      setText('pairing-server-url', status.serverUrl || '');
      var warning = byId('transport-warning');
      if (warning) {
        warning.hidden = status.httpsRequired || window.location.protocol === 'https:';
      }
      byId('sync-recovery-panel').hidden = !status.remoteSyncLock;
      showLease(status);
    }).catch(function () {
      setText('status-sync', 'Unavailable');
    });
  }

  function lease(action) {
    return api('POST', 'editor/' + action).then(function (answer) {
      note(answer.message);
      return refresh();
    }, function (error) {
      note(error.message);
      return refresh();
    });
  }

  on('editor-lease-begin', 'click', function () { lease('begin'); });
  on('editor-lease-takeover', 'click', function () {
    if (window.confirm('Take the editor lease away from the device editing the database?')) {
      lease('takeover');
    }
  });
  on('editor-lease-end', 'click', function () { lease('end'); });

  // The lease runs out after two minutes unless renewed; the console renews it while in use and
  // gives it up after the editing inactivity timeout of the server settings.
  ['click', 'keydown', 'input'].forEach(function (event) {
    document.addEventListener(event, function () {
      state.lastActivity = Date.now();
    }, true);
  });
  window.setInterval(function () {
    if (!state.editing) {
      return;
    }
    var idleMinutes = state.status.editIdleMinutes || 5;
    if (Date.now() - state.lastActivity > idleMinutes * 60000) {
      lease('end').then(function () {
        note('Editing paused after ' + idleMinutes + ' minutes without activity.');
      });
    } else {
      api('POST', 'editor/begin').catch(function (error) {
        note(error.message);
      });
    }
  }, 45000);

  function lockRequest(method, path) {
    setText('sync-recovery-message', 'Checking the remote sync lock…');
    api(method, path).then(function (answer) {
      setText('sync-recovery-message', answer.message);
    }, function (error) {
      setText('sync-recovery-message', error.message);
    });
  }

  on('refresh-remote-sync-lock', 'click', function () { lockRequest('GET', 'sync-lock'); });
  on('force-clear-remote-sync-lock', 'click', function () {
    if (window.confirm('Delete the remote sync lock, whoever holds it?')) {
      lockRequest('POST', 'sync-lock/clear');
    }
  });

  var reloadButton = document.querySelector('[data-action="reload"]');
  if (reloadButton) {
    reloadButton.addEventListener('click', function () {
      api('POST', 'reload').then(function (answer) {
        note(answer.message || '');
      }, function (error) {
        note(error.message);
      });
    });
  }

  // ---------------------------------------------------------------- 3 start sync

  function loadSources() {
    return api('GET', 'sources').then(function (answer) {
      state.sources = answer.sources;
      state.epgSources = answer.epgSources;
      return answer;
    });
  }

  on('sync-button', 'click', function () {
    feedback('sync-modal-feedback', '');
    showModal('sync-modal', true);
    loadSources().then(function () {
      checkList(byId('sync-source-list'), state.sources, [], 'No sources.');
      checkList(byId('sync-epg-list'), state.epgSources, [], 'No EPG sources.');
    }, function (error) {
      feedback('sync-modal-feedback', error.message, 'error');
    });
  });
  on('sync-modal-cancel', 'click', function () { showModal('sync-modal', false); });
  on('sync-form', 'submit', function (event) {
    event.preventDefault();
    act('sync-modal-feedback', api('POST', 'sync', {
      syncSources: byId('sync-sources-check').checked,
      syncEpgs: byId('sync-epgs-check').checked,
      outputM3U: byId('sync-output-m3u-check').checked,
      outputXML: byId('sync-output-xml-check').checked,
      sourceIds: checkedIds(byId('sync-source-list')),
      epgSourceIds: checkedIds(byId('sync-epg-list'))
    }), function (answer) {
      showModal('sync-modal', false);
      note(answer.message);
      refresh();
    }).catch(function () { });
  });

  // ---------------------------------------------------------------- 4 logs

  function logQuery(withLines) {
    return '?type=' + encodeURIComponent(byId('log-type').value) + '&file=' + encodeURIComponent(byId('log-file').value)
      + (withLines ? '&lines=' + byId('log-lines').value : '');
  }

  function viewLog() {
    return api('GET', 'logs/view' + logQuery(true)).then(function (answer) {
      setText('log-output', answer.text || '(empty)');
    }, function (error) {
      setText('log-output', error.message);
    });
  }

  function loadLogFiles() {
    var select = byId('log-file');
    var chosen = select.value;
    return api('GET', 'logs?type=' + encodeURIComponent(byId('log-type').value)).then(function (answer) {
      fill(select, [el('option', { value: '' }, ['Select dated log'])].concat(answer.files.map(function (name) {
        return el('option', { value: name }, [name]);
      })));
      select.value = answer.files.indexOf(chosen) >= 0 ? chosen : (answer.files[0] || '');
      return viewLog();
    });
  }

  onRefresh('section-logs', function () {
    return gated('logViewing', loadLogFiles);
  });
  on('log-type', 'change', function () {
    byId('log-file').value = '';
    refreshSection('section-logs');
  });
  on('log-file', 'change', viewLog);
  on('log-lines', 'change', viewLog);
  on('refresh-now', 'click', function () { refreshSection('section-logs'); });
  on('clear-log', 'click', function () {
    if (!window.confirm('Clear the selected log file?')) {
      return;
    }
    api('POST', 'logs/clear', { type: byId('log-type').value, file: byId('log-file').value })
      .then(viewLog, function (error) {
        setText('log-output', error.message);
      });
  });
  on('download-log', 'click', function () {
    gated('logDownloading', function () {
      return fetch(admin + 'logs/download' + logQuery(false), { credentials: 'same-origin' }).then(function (response) {
        if (!response.ok) {
          throw new Error('Download failed (HTTP ' + response.status + ').');
        }
        var name = (/filename="([^"]+)"/.exec(response.headers.get('Content-Disposition') || '') || [])[1] || 'log.txt';
        return response.blob().then(function (blob) {
          var link = el('a', { href: URL.createObjectURL(blob), download: name });
          document.body.appendChild(link);
          link.click();
          link.remove();
        });
      }).catch(function (error) {
        setText('log-output', error.message);
      });
    });
  });

  // ---------------------------------------------------------------- 5 metadata

  function pill(text) {
    return el('span', { className: 'pill' }, [text]);
  }

  onRefresh('section-users-metadata', function () {
    return act('users-feedback', api('GET', 'metadata'), function (answer) {
      var limited = answer.maxUsers !== undefined;
      setText('users-current', String(answer.users));
      setText('users-max', limited ? String(answer.maxUsers) : 'Unlimited');
      setText('users-remaining', limited ? String(Math.max(0, answer.maxUsers - answer.users)) : 'Unlimited');
      setText('layouts-xc-count', String(answer.layouts.filter(function (layout) { return layout.xcEnabled; }).length));
      fill(byId('boss-license-list'), answer.proMember ? [pill('IPTVBoss Pro: active')] : [
        pill('IPTVBoss Pro: not active (free version)'), pill('Users: ' + answer.maxUsers),
        pill('Sources: ' + answer.maxSources), pill('EPG sources: ' + answer.maxEpgSources),
        pill('Layouts: ' + answer.maxLayouts)]);
      setText('layouts-count', 'Total: ' + answer.layouts.length);
      fill(byId('layout-list'), answer.layouts.length ? answer.layouts.map(function (layout) {
        return pill(layout.name + (layout.enabled ? '' : ' (disabled)') + (layout.xcEnabled ? ' · XC' : '')
          + ' · ' + layout.users.length + ' user(s)');
      }) : [empty('No layouts.')]);
      setText('sources-count', 'Total: ' + answer.sources.length);
      fill(byId('source-list'), answer.sources.length ? answer.sources.map(function (source) {
        return pill(source.name + ' · ' + source.type);
      }) : [empty('No sources.')]);
    }).catch(function () { });
  });

  // ---------------------------------------------------------------- 6 server settings, schedules, run history

  var selectedScheduleId = null;
  var schedules = [];

  function loadSettings() {
    return api('GET', 'settings').then(function (settings) {
      byId('server-settings-url').value = settings.serverUrl;
      byId('server-settings-port').value = String(settings.serverPort);
      byId('server-settings-edit-idle-minutes').value = String(settings.editIdleMinutes);
      byId('server-settings-include-port').checked = settings.includePortInUrl;
      setText('server-settings-port-state', String(settings.listeningPort));
      setText('server-settings-section-pin-state', settings.sectionPin ? 'Set' : 'Not set');
      fill(byId('server-settings-override'), [el('p', { className: 'subtle' }, [settings.portRequested
        ? 'This server listens on port ' + settings.listeningPort + ', set by -xc-port ' + settings.portRequested + ' at start.'
        : 'This server listens on port ' + settings.listeningPort + ', the port of the XC settings.'])]);
      return settings;
    });
  }

  onRefresh('section-server-settings', function () {
    return Promise.all([act('server-settings-feedback', loadSettings().then(function () {
      return { message: 'Loaded' };
    })), loadSchedules(), loadRunHistory()]).catch(function () { });
  });

  on('server-settings-form', 'submit', function (event) {
    event.preventDefault();
    byId('server-settings-loading').hidden = false;
    act('server-settings-feedback', api('POST', 'settings', {
      serverUrl: byId('server-settings-url').value,
      includePortInUrl: byId('server-settings-include-port').checked,
      editIdleMinutes: parseInt(byId('server-settings-edit-idle-minutes').value, 10)
    }), function (answer) {
      fill(byId('server-settings-result'), [el('p', {}, [answer.message])]);
      loadSettings();
      refresh();
    }).catch(function (error) {
      fill(byId('server-settings-result'), [el('p', {}, [error.message])]);
    }).then(function () {
      byId('server-settings-loading').hidden = true;
    });
  });

  function actions(schedule) {
    var parts = [];
    if (schedule.syncSources) {
      parts.push('Sources: ' + (schedule.sourceIds.length ? schedule.sourceIds.join(',') : 'all'));
    }
    if (schedule.syncEpgs) {
      parts.push('EPGs: ' + (schedule.epgSourceIds.length ? schedule.epgSourceIds.join(',') : 'all'));
    }
    if (schedule.outputM3U) {
      parts.push('M3U');
    }
    if (schedule.outputXML) {
      parts.push('XML');
    }
    return parts.length ? parts.join(' | ') : 'Full Sync';
  }

  function showSchedules() {
    fill(byId('sync-schedule-table-body'), schedules.length ? schedules.map(function (schedule) {
      var row = el('tr', { className: schedule.id === selectedScheduleId ? 'is-selected' : '' }, [
        schedule.name, schedule.times.join(', '), actions(schedule), schedule.enabled ? 'Yes' : 'No',
        schedule.nextRun ? formatTime(schedule.nextRun) : '-', schedule.lastStatus || '-',
        schedule.lastStartedAt ? formatTime(schedule.lastStartedAt) : '-',
        schedule.lastSuccessAt ? formatTime(schedule.lastSuccessAt) : '-'
      ].map(function (text) { return el('td', {}, [text]); }));
      row.setAttribute('aria-selected', String(schedule.id === selectedScheduleId));
      row.addEventListener('click', function () {
        selectedScheduleId = schedule.id;
        showSchedules();
        if (byId('sync-run-history-filter').value === 'selected') {
          loadRunHistory();
        }
      });
      return row;
    }) : [el('tr', {}, [el('td', { colSpan: 8, className: 'empty-state' }, ['No schedules.'])])]);
  }

  function loadSchedules() {
    return act('sync-schedules-feedback', api('GET', 'schedules'), function (answer) {
      schedules = answer.schedules;
      showSchedules();
      feedback('sync-schedules-feedback', schedules.length + ' schedule(s)');
    });
  }

  function loadRunHistory() {
    var filter = byId('sync-run-history-filter').value;
    var query = '?filter=' + filter + (filter === 'selected' && selectedScheduleId !== null ? '&scheduleId=' + selectedScheduleId : '');
    if (filter === 'selected' && selectedScheduleId === null) {
      setText('sync-run-history-note', 'Select a schedule row to focus its recent history.');
      return Promise.resolve();
    }
    return api('GET', 'run-history' + query).then(function (answer) {
      setText('sync-run-history-count', String(answer.runs.length));
      fill(byId('sync-run-history-table-body'), answer.runs.length ? answer.runs.map(function (run) {
        var scope = ['Sources', 'EPGs', 'M3U', 'XML'].filter(function (name, index) {
          return [run.syncSources, run.syncEpgs, run.outputM3U, run.outputXML][index];
        }).join(', ') || 'No Output';
        var seconds = run.completedAt ? Math.round((run.completedAt - run.startedAt) / 1000) : null;
        return el('tr', {}, [formatTime(run.startedAt), seconds === null ? 'Running' : seconds + 's',
          run.scheduleName || (run.manualRun ? 'Manual' : 'Ad hoc'), run.deviceId || '-', run.status || '-', scope,
          'S ' + run.sourceSuccessCount + '/' + run.sourceFailedCount + '/' + run.sourceSkippedCount
          + ' E ' + run.epgSuccessCount + '/' + run.epgFailedCount + '/' + run.epgSkippedCount
        ].map(function (text) { return el('td', {}, [text]); }));
      }) : [el('tr', {}, [el('td', { colSpan: 7, className: 'empty-state' }, ['No runs in the last ten days.'])])]);
    }, function (error) {
      feedback('sync-schedules-feedback', error.message, 'error');
    });
  }

  on('sync-run-history-filter', 'change', loadRunHistory);
  on('sync-schedules-refresh', 'click', function () { refreshSection('section-server-settings'); });

  var scheduleTimes = [];

  function showScheduleTimes() {
    fill(byId('sync-schedule-time-list'), scheduleTimes.length ? scheduleTimes.map(function (time) {
      return el('label', { className: 'check-line' }, [el('input', { type: 'checkbox', value: time }), el('span', {}, [' ' + time])]);
    }) : [empty('No times yet.')]);
  }

  function openScheduleEditor(schedule) {
    feedback('sync-schedule-modal-feedback', '');
    loadSources().then(function () {
      byId('sync-schedule-id').value = schedule ? String(schedule.id) : '0';
      byId('sync-schedule-name').value = schedule ? schedule.name : '';
      byId('sync-schedule-enabled').checked = schedule ? schedule.enabled : true;
      byId('sync-schedule-sync-sources-check').checked = schedule ? schedule.syncSources : true;
      byId('sync-schedule-sync-epgs-check').checked = schedule ? schedule.syncEpgs : true;
      byId('sync-schedule-output-m3u-check').checked = schedule ? schedule.outputM3U : true;
      byId('sync-schedule-output-xml-check').checked = schedule ? schedule.outputXML : true;
      scheduleTimes = schedule ? schedule.times.slice() : [];
      showScheduleTimes();
      // An empty id list means every source or EPG source.
      var sourceIds = schedule && schedule.sourceIds.length ? schedule.sourceIds : state.sources.map(function (s) { return s.id; });
      var epgIds = schedule && schedule.epgSourceIds.length ? schedule.epgSourceIds : state.epgSources.map(function (s) { return s.id; });
      checkList(byId('sync-schedule-source-list'), state.sources, sourceIds, 'No sources.');
      checkList(byId('sync-schedule-epg-list'), state.epgSources, epgIds, 'No EPG sources.');
      showModal('sync-schedule-modal', true);
    }, function (error) {
      feedback('sync-schedules-feedback', error.message, 'error');
    });
  }

  function selectedSchedule() {
    return schedules.filter(function (schedule) { return schedule.id === selectedScheduleId; })[0];
  }

  on('sync-schedules-add', 'click', function () { openScheduleEditor(null); });
  on('sync-schedules-edit', 'click', function () {
    if (selectedSchedule()) {
      openScheduleEditor(selectedSchedule());
    } else {
      feedback('sync-schedules-feedback', 'Select a schedule first.', 'error');
    }
  });
  on('sync-schedules-delete', 'click', function () {
    var schedule = selectedSchedule();
    if (!schedule) {
      feedback('sync-schedules-feedback', 'Select a schedule first.', 'error');
    } else if (window.confirm('Delete schedule \'' + schedule.name + '\'?')) {
      act('sync-schedules-feedback', api('DELETE', 'schedules/' + schedule.id), function (answer) {
        selectedScheduleId = null;
        schedules = answer.schedules;
        showSchedules();
      }).catch(function () { });
    }
  });
  on('sync-schedule-add-time', 'click', function () {
    var time = byId('sync-schedule-time-input').value.slice(0, 5);
    if (!/^\d\d:\d\d$/.test(time)) {
      feedback('sync-schedule-modal-feedback', 'Enter a time first.', 'error');
    } else if (scheduleTimes.indexOf(time) >= 0) {
      feedback('sync-schedule-modal-feedback', 'That time already exists in this schedule.', 'error');
    } else {
      scheduleTimes.push(time);
      scheduleTimes.sort();
      showScheduleTimes();
      feedback('sync-schedule-modal-feedback', '');
    }
  });
  on('sync-schedule-remove-time', 'click', function () {
    var removed = Array.prototype.map.call(byId('sync-schedule-time-list').querySelectorAll('input:checked'), function (box) {
      return box.value;
    });
    scheduleTimes = scheduleTimes.filter(function (time) { return removed.indexOf(time) < 0; });
    showScheduleTimes();
  });
  on('sync-schedule-select-all-sources', 'click', function () { tickAll(byId('sync-schedule-source-list'), true); });
  on('sync-schedule-clear-all-sources', 'click', function () { tickAll(byId('sync-schedule-source-list'), false); });
  on('sync-schedule-select-all-epgs', 'click', function () { tickAll(byId('sync-schedule-epg-list'), true); });
  on('sync-schedule-clear-all-epgs', 'click', function () { tickAll(byId('sync-schedule-epg-list'), false); });
  on('sync-schedule-cancel', 'click', function () { showModal('sync-schedule-modal', false); });
  on('sync-schedule-form', 'submit', function (event) {
    event.preventDefault();
    act('sync-schedule-modal-feedback', api('POST', 'schedules', {
      id: parseInt(byId('sync-schedule-id').value, 10) || 0,
      name: byId('sync-schedule-name').value,
      enabled: byId('sync-schedule-enabled').checked,
      times: scheduleTimes,
      syncSources: byId('sync-schedule-sync-sources-check').checked,
      syncEpgs: byId('sync-schedule-sync-epgs-check').checked,
      outputM3U: byId('sync-schedule-output-m3u-check').checked,
      outputXML: byId('sync-schedule-output-xml-check').checked,
      sourceIds: pickedIds(byId('sync-schedule-source-list')),
      epgSourceIds: pickedIds(byId('sync-schedule-epg-list'))
    }), function (answer) {
      showModal('sync-schedule-modal', false);
      schedules = answer.schedules;
      showSchedules();
      feedback('sync-schedules-feedback', answer.message);
    }).catch(function () { });
  });

  // ---------------------------------------------------------------- 7 user activity

  var activitySort = { key: null, ascending: true };

  function loadUsers() {
    return api('GET', 'users').then(function (answer) {
      state.users = answer.users;
      state.layouts = answer.layouts;
      state.sources = answer.sources;
      return answer;
    });
  }

  function showActivity() {
    var users = state.users.slice();
    var key = activitySort.key;
    users.sort(function (a, b) {
      var order = key === 'name' ? a.userName.localeCompare(b.userName)
        : key === 'played' ? a.lastPlayedAt - b.lastPlayedAt
          : a.lastSyncAt - b.lastSyncAt || a.userName.localeCompare(b.userName);
      return activitySort.ascending ? order : -order;
    });
    fill(byId('user-activity-table-body'), users.length ? users.map(function (user) {
      var stream = user.lastPlayedAt > 0 ? (user.lastPlayedType ? user.lastPlayedType + ': ' : '')
        + (user.lastPlayedName || user.lastPlayedStreamId || '') : '';
      var row = el('tr', {}, [user.userName, !user.enabled ? 'Disabled' : user.lastSyncAt > 0 ? 'Active' : 'Never synced',
        formatTime(user.lastSyncAt), formatTime(user.lastPlayedAt), stream].map(function (text) {
        return el('td', {}, [text]);
      }));
      row.addEventListener('click', function () {
        openSection('section-user-snapshot', true);
        chooseUser(String(user.userNumber));
        byId('section-user-snapshot').scrollIntoView({ behavior: 'smooth', block: 'start' });
      });
      return row;
    }) : [el('tr', {}, [el('td', { colSpan: 5, className: 'empty-state' }, ['No users.'])])]);
  }

  onRefresh('section-user-activity', function () {
    return act('user-activity-feedback', loadUsers(), function () {
      showActivity();
      feedback('user-activity-feedback', state.users.length + ' user(s)');
    }).catch(function () { });
  });
  on('refresh-user-activity', 'click', function () { refreshSection('section-user-activity'); });
  Array.prototype.forEach.call(document.querySelectorAll('[data-user-activity-sort]'), function (button) {
    button.addEventListener('click', function () {
      var key = button.getAttribute('data-user-activity-sort');
      activitySort = { key: key, ascending: activitySort.key === key ? !activitySort.ascending : true };
      showActivity();
    });
  });

  // ---------------------------------------------------------------- 8 user management

  var detail = null;
  var editDirty = false;

  function selectedUserNumber() {
    return byId('user-select').value;
  }

  function showUserOptions() {
    var filter = byId('user-filter').value.trim().toLowerCase();
    var chosen = selectedUserNumber();
    var users = state.users.filter(function (user) {
      return !filter || user.userName.toLowerCase().indexOf(filter) >= 0 || String(user.userNumber) === filter;
    });
    fill(byId('user-select'), users.length ? users.map(function (user) {
      return el('option', { value: String(user.userNumber) }, [user.userName + ' (ID ' + user.userNumber + ')']);
    }) : [el('option', { value: '' }, ['No users'])]);
    if (users.some(function (user) { return String(user.userNumber) === chosen; })) {
      byId('user-select').value = chosen;
    }
  }

  function enabledLayouts() {
    return state.layouts.filter(function (layout) { return layout.enabled; });
  }

  /** Per source: enabled, expiry date and alternative link, as the desktop user manager edits them. */
  function credentialEditor(container, credentials) {
    fill(container, state.sources.length ? state.sources.map(function (source) {
      var credential = credentials.filter(function (c) { return c.sourceId === source.id; })[0] || { enabled: false, expiry: 0, alturl: '' };
      var row = el('div', { className: 'credential-row' }, [
        el('label', { className: 'check-line' }, [el('input', { type: 'checkbox', checked: credential.enabled, className: 'credential-enabled' }),
          el('span', {}, [' ' + source.name])]),
        el('label', { className: 'field-stack' }, [el('span', {}, ['Expiry']),
          el('input', { type: 'date', className: 'credential-expiry', storedExpiry: credential.expiry,
            defaultValue: credential.expiry > 0 ? new Date(credential.expiry * 1000).toISOString().slice(0, 10) : '' })]),
        el('label', { className: 'field-stack' }, [el('span', {}, ['Alternative link']),
          el('input', { type: 'text', className: 'credential-alturl', value: credential.alturl || '' })])
      ]);
      row.setAttribute('data-source-id', String(source.id));
      return row;
    }) : [empty('No sources.')]);
  }

  function readCredentials(container) {
    return Array.prototype.map.call(container.querySelectorAll('[data-source-id]'), function (row) {
      var input = row.querySelector('.credential-expiry');
      var expiry = input.value;
      return {
        sourceId: parseInt(row.getAttribute('data-source-id'), 10),
        enabled: row.querySelector('.credential-enabled').checked,
        // An expiry date left as shown keeps the stored time of day.
        expiry: expiry === input.defaultValue ? input.storedExpiry
          : expiry ? Math.floor(new Date(expiry + 'T00:00:00').getTime() / 1000) : 0,
        alturl: row.querySelector('.credential-alturl').value.trim()
      };
    });
  }

  function showUserDetail(links) {
    if (!detail) {
      fill(byId('user-detail'), [el('p', { className: 'subtle' }, ['No user selected.'])]);
      return;
    }
    var user = detail.user;
    var lines = [el('p', {}, [el('strong', {}, [user.userName]), ' · ID ' + user.userNumber + ' · '
      + (user.enabled ? 'enabled' : 'disabled') + (user.emailAddress ? ' · ' + user.emailAddress : '')]),
      el('p', { className: 'subtle' }, ['Layouts: ' + (detail.layouts.map(function (l) { return l.name; }).join(', ') || 'none')])];
    if (links) {
      detail.layouts.forEach(function (layout) {
        lines.push(el('p', {}, [el('strong', {}, [layout.name]), ' · XC password ' + (layout.password || '-')]));
        lines.push(el('p', {}, ['M3U: ', el('code', {}, [layout.m3u || 'not published'])]));
        lines.push(el('p', {}, ['EPG: ', el('code', {}, [layout.epg || 'not published'])]));
      });
    }
    fill(byId('user-detail'), lines);
  }

  function fillEditForm() {
    var user = detail.user;
    byId('edit-user-name').value = user.userName;
    byId('edit-user-email').value = user.emailAddress || '';
    byId('edit-user-enabled').checked = user.enabled;
    checkList(byId('edit-layout-selector'), enabledLayouts(), detail.layouts.map(function (l) { return l.id; }), 'No enabled layouts.');
    credentialEditor(byId('edit-credential-editor'), user.credentials);
    fill(byId('edit-user-activity'), [el('span', { className: 'subtle' }, ['Last sync ' + formatTime(user.lastSyncAt)
      + ' · last played ' + formatTime(user.lastPlayedAt)])]);
    editDirty = false;
  }

  function loadUserDetail(links) {
    var number = selectedUserNumber();
    if (!number) {
      detail = null;
      showUserDetail(false);
      return Promise.resolve();
    }
    return api('GET', 'users/' + number).then(function (answer) {
      detail = answer;
      showUserDetail(links);
      if (!byId('user-editor-drawer').hidden) {
        fillEditForm();
      }
    }, function (error) {
      feedback('user-management-feedback', error.message, 'error');
    });
  }

  onRefresh('section-user-snapshot', function () {
    return act('user-management-feedback', loadUsers(), function () {
      showUserOptions();
      feedback('user-management-feedback', state.users.length + ' user(s)');
      return loadUserDetail(false);
    }).catch(function () { });
  });

  // Leaving the edit form with unsaved changes asks first: Save, Discard or Keep Editing.
  var pendingLeave = null;

  function leaveEditor(then) {
    if (!editDirty || byId('user-editor-drawer').hidden) {
      then();
      return;
    }
    pendingLeave = then;
    showModal('edit-unsaved-modal', true);
  }

  function chooseUser(number) {
    var previous = detail ? String(detail.user.userNumber) : '';
    byId('user-select').value = previous;
    leaveEditor(function () {
      if (!state.users.length || !Array.prototype.some.call(byId('user-select').options, function (o) { return o.value === number; })) {
        byId('user-filter').value = '';
        showUserOptions();
      }
      byId('user-select').value = number;
      loadUserDetail(false);
    });
  }

  on('user-select', 'change', function () { chooseUser(selectedUserNumber()); });
  on('user-filter', 'input', showUserOptions);
  on('refresh-users', 'click', function () { refreshSection('section-user-snapshot'); });
  on('output-user-m3us', 'click', function () { loadUserDetail(true); });
  on('toggle-user-editor', 'click', function () {
    var drawer = byId('user-editor-drawer');
    leaveEditor(function () {
      drawer.hidden = !drawer.hidden;
      byId('user-create-drawer').hidden = true;
      if (!drawer.hidden && detail) {
        fillEditForm();
      }
    });
  });
  on('toggle-user-creator', 'click', function () {
    leaveEditor(function () {
      var drawer = byId('user-create-drawer');
      drawer.hidden = !drawer.hidden;
      byId('user-editor-drawer').hidden = true;
      editDirty = false;
      checkList(byId('layout-selector'), enabledLayouts(), [], 'No enabled layouts.');
      credentialEditor(byId('credential-editor'), []);
    });
  });
  on('edit-user-form', 'input', function () { editDirty = true; });
  on('edit-user-form', 'change', function () { editDirty = true; });
  on('edit-unsaved-cancel', 'click', function () {
    pendingLeave = null;
    showModal('edit-unsaved-modal', false);
  });
  on('edit-unsaved-discard', 'click', function () {
    showModal('edit-unsaved-modal', false);
    editDirty = false;
    var then = pendingLeave;
    pendingLeave = null;
    then();
  });
  on('edit-unsaved-save', 'click', function () {
    showModal('edit-unsaved-modal', false);
    var then = pendingLeave;
    pendingLeave = null;
    saveEditedUser().then(then, function () { });
  });

  function userBody(prefix, layoutSelector, credentials) {
    return {
      userName: byId(prefix + '-name').value,
      emailAddress: byId(prefix + '-email').value,
      enabled: byId(prefix + '-enabled').checked,
      layoutIds: checkedIds(byId(layoutSelector)),
      credentials: readCredentials(byId(credentials))
    };
  }

  function resultText(id, text) {
    fill(byId(id), [el('p', {}, [text])]);
  }

  function saveEditedUser() {
    byId('edit-user-loading').hidden = false;
    return act('edit-user-feedback', api('POST', 'users/' + detail.user.userNumber,
      userBody('edit-user', 'edit-layout-selector', 'edit-credential-editor')), function (answer) {
      resultText('edit-user-result', answer.message);
      editDirty = false;
      return loadUsers().then(function () {
        showUserOptions();
        return loadUserDetail(false);
      });
    }).catch(function (error) {
      resultText('edit-user-result', error.message);
      throw error;
    }).finally(function () {
      byId('edit-user-loading').hidden = true;
    });
  }

  on('edit-user-form', 'submit', function (event) {
    event.preventDefault();
    saveEditedUser().catch(function () { });
  });
  on('create-user-form', 'submit', function (event) {
    event.preventDefault();
    byId('create-user-loading').hidden = false;
    act('create-user-feedback', api('POST', 'users', userBody('new-user', 'layout-selector', 'credential-editor')), function (answer) {
      resultText('create-user-result', answer.message + ' XC logins: ' + (answer.layouts.map(function (layout) {
        return layout.name + ' ' + answer.user.userName + ' / ' + layout.password;
      }).join(', ') || 'none'));
      byId('create-user-form').reset();
      return loadUsers().then(function () {
        showUserOptions();
        byId('user-select').value = String(answer.user.userNumber);
        return loadUserDetail(false);
      });
    }).catch(function (error) {
      resultText('create-user-result', error.message);
    }).finally(function () {
      byId('create-user-loading').hidden = true;
    });
  });
  on('delete-user-button', 'click', function () {
    if (!detail || !window.confirm('Delete the user ' + detail.user.userName + '?')) {
      return;
    }
    act('edit-user-feedback', api('DELETE', 'users/' + detail.user.userNumber), function (answer) {
      resultText('edit-user-result', answer.message);
      editDirty = false;
      byId('user-editor-drawer').hidden = true;
      refreshSection('section-user-snapshot');
    }).catch(function (error) {
      resultText('edit-user-result', error.message);
    });
  });
  on('reset-edit-user-password', 'click', function () {
    if (!detail || !detail.layouts.length) {
      feedback('edit-user-feedback', 'The user has no layouts.', 'error');
      return;
    }
    var layout = detail.layouts[0];
    if (detail.layouts.length > 1) {
      var name = window.prompt('Layout to change the password of: ' + detail.layouts.map(function (l) { return l.name; }).join(', '), layout.name);
      layout = detail.layouts.filter(function (l) { return l.name === name; })[0];
      if (!layout) {
        return;
      }
    }
    var password = window.prompt('New XC password of ' + detail.user.userName + ' for ' + layout.name + ' (blank for a random one)', '');
    if (password === null) {
      return;
    }
    act('edit-user-feedback', api('POST', 'users/' + detail.user.userNumber + '/layout-password',
      { layoutId: layout.id, password: password }), function (answer) {
      detail = answer;
      showUserDetail(true);
      resultText('edit-user-result', answer.message);
    }).catch(function (error) {
      resultText('edit-user-result', error.message);
    });
  });

  // ---------------------------------------------------------------- 9 paired devices

  function showDevices(devices) {
    fill(byId('paired-devices-table-body'), devices.length ? devices.map(function (device) {
      var revoke = el('button', { type: 'button', className: 'ghost-button boss-button-danger' }, ['Revoke']);
      revoke.addEventListener('click', function () {
        if (window.confirm('Revoke ' + (device.clientName || device.clientId) + '? It must pair again to sync.')) {
          act('paired-devices-feedback', api('DELETE', 'devices/' + encodeURIComponent(device.clientId)), function (answer) {
            showDevices(answer.devices);
          }).catch(function () { });
        }
      });
      return el('tr', {}, [device.clientName || device.clientId, 'Paired' + (device.pairedFrom ? ' from ' + device.pairedFrom : ''),
        formatTime(device.pairedAt), device.lastSeenAt ? formatTime(device.lastSeenAt) : '-', device.editing ? 'Editing' : '-']
        .map(function (text) { return el('td', {}, [text]); }).concat([el('td', {}, [revoke])]));
    }) : [el('tr', {}, [el('td', { colSpan: 6, className: 'empty-state' }, ['No paired devices.'])])]);
  }

  onRefresh('section-paired-devices', function () {
    return act('paired-devices-feedback', api('GET', 'devices'), function (answer) {
      showDevices(answer.devices);
      feedback('paired-devices-feedback', answer.devices.length + ' device(s)');
    }).catch(function () { });
  });

  on('generate-pairing-code', 'click', function () {
    act('paired-devices-feedback', api('POST', 'pairing-code'), function (answer) {
      byId('pairing-code-card').hidden = false;
      setText('pairing-code-value', answer.pairingCode || '-');
      setText('pairing-code-expiry', answer.expiresAt ? 'Valid until ' + new Date(answer.expiresAt).toLocaleTimeString() : 'Not active');
      feedback('paired-devices-feedback', 'Pairing code ready');
    }).catch(function () { });
  });

  var pairingValue = byId('pairing-code-value');
  if (pairingValue && navigator.clipboard) {
    pairingValue.addEventListener('click', function () {
      navigator.clipboard.writeText(pairingValue.textContent);
    });
  }

  // ---------------------------------------------------------------- 10 link restore

  function pollRestore() {
    return api('GET', 'link-restore').then(function (answer) {
      setText('link-restore-progress-message', answer.message);
      if (answer.status === 'running') {
        window.setTimeout(pollRestore, 2000);
        return;
      }
      byId('link-restore-progress').hidden = true;
      byId('link-restore-submit').disabled = false;
      feedback('link-restore-feedback', answer.status === 'succeeded' ? 'Restored' : 'Failed', answer.status === 'succeeded' ? 'ok' : 'error');
      resultText('link-restore-result', answer.message);
      refresh();
    }, function () {
      // The server may answer 503 while it swaps its database.
      window.setTimeout(pollRestore, 2000);
    });
  }

  on('link-restore-form', 'submit', function (event) {
    event.preventDefault();
    if (!window.confirm('Replace the active XC database with the backup behind this link?')) {
      return;
    }
    byId('link-restore-submit').disabled = true;
    byId('link-restore-progress').hidden = false;
    act('link-restore-feedback', api('POST', 'link-restore', { url: byId('link-restore-url').value }), function (answer) {
      setText('link-restore-progress-message', answer.message);
      window.setTimeout(pollRestore, 2000);
    }).catch(function (error) {
      byId('link-restore-progress').hidden = true;
      byId('link-restore-submit').disabled = false;
      resultText('link-restore-result', error.message);
    });
  });

  // ---------------------------------------------------------------- section PIN unlock

  function askUnlock() {
    var upgrade = config.getAttribute('data-pin-upgrade-required') === 'true';
    var input = byId('admin-unlock-password');
    setText('admin-unlock-field-label', upgrade ? 'Console password' : 'Section PIN');
    setText('admin-unlock-description', upgrade
      ? 'No section PIN is set yet: enter your console password to continue.'
      : 'Enter your six-digit section PIN to continue.');
    input.maxLength = upgrade ? 256 : 6;
    input.inputMode = upgrade ? 'text' : 'numeric';
    input.value = '';
    byId('admin-unlock-error').hidden = true;
    showModal('admin-unlock-modal', true);
    input.focus();
  }

  /** Without the unlock, the locked sections close again (so polling does not ask again). */
  function finishUnlock(unlocked) {
    var done = pendingUnlock;
    pendingUnlock = null;
    showModal('admin-unlock-modal', false);
    if (!unlocked) {
      Array.prototype.forEach.call(document.querySelectorAll('[data-pin-protected="true"]:not(.is-collapsed)'), function (section) {
        openSection(section.id, false);
      });
    }
    if (done) {
      done(unlocked);
    }
  }

  on('admin-unlock-form', 'submit', function (event) {
    event.preventDefault();
    api('POST', 'unlock', { pin: byId('admin-unlock-password').value }).then(function () {
      unlockedUntil = Date.now() + 15 * 60000;
      finishUnlock(true);
    }, function (error) {
      setText('admin-unlock-error', error.message);
      byId('admin-unlock-error').hidden = false;
    });
  });
  on('admin-unlock-cancel', 'click', function () { finishUnlock(false); });

  // The PIN-protected sections (the logs gate their own loading) ask for the PIN when opened.
  var sectionFlags = {
    'section-users-metadata': 'metadata', 'section-server-settings': 'settings', 'section-user-snapshot': 'users',
    'section-paired-devices': 'pairedDevices', 'section-link-restore': 'linkRestore', 'section-api-keys': 'apiKeys'
  };

  // ---------------------------------------------------------------- console security

  /** Puts the stored locks into the page's flags and the lock checkboxes. */
  function applySecurity(status) {
    config.setAttribute('data-pin-configured', String(status.hasSectionPin));
    config.setAttribute('data-pin-upgrade-required', String(status.sectionPinUpgradeRequired));
    Object.keys(status.sectionLocks).forEach(function (flag) {
      var locked = status.sectionLocks[flag];
      config.setAttribute('data-require-' + (flag === 'serverSettings' ? 'settings' : flag)
        .replace(/[A-Z]/g, function (letter) { return '-' + letter.toLowerCase(); }), String(locked));
      document.querySelector('[data-section-lock="' + flag + '"]').checked = locked;
    });
    byId('section-logs').setAttribute('data-pin-protected', String(status.sectionLocks.logViewing));
    Object.keys(sectionFlags).forEach(function (id) {
      byId(id).setAttribute('data-pin-protected', String(requires(sectionFlags[id])));
    });
    byId('section-pin-upgrade-notice').hidden = !status.sectionPinUpgradeRequired;
    setText('server-settings-section-pin-state', status.hasSectionPin ? 'Set' : 'Not set');
  }

  function showSecurity(status) {
    applySecurity(status);
    byId('totp-enroll-form').hidden = status.totpEnabled || !byId('totp-confirm-form').hidden;
    byId('totp-enabled-actions').hidden = !status.totpEnabled;
    setText('totp-recovery-count', String(status.recoveryCodesRemaining));
  }

  onRefresh('section-security', function () {
    return act('section-security-feedback', api('GET', 'security'), function (status) {
      showSecurity(status);
      feedback('totp-feedback', status.totpEnabled ? 'Enabled' : 'Disabled', status.totpEnabled ? 'ok' : 'idle');
      feedback('section-security-feedback', 'Two-factor ' + (status.totpEnabled ? 'on' : 'off')
        + ' · section PIN ' + (status.hasSectionPin ? 'set' : 'not set'));
    }).catch(function () { });
  });

  function showRecoveryCodes(answer) {
    setText('totp-recovery-codes', answer.recoveryCodes.join('\n'));
    byId('totp-recovery-panel').hidden = false;
  }

  /** A two-factor form: posts what body() gives, then done(answer) and shows the new state. */
  function totpForm(formId, path, body, done) {
    on(formId, 'submit', function (event) {
      event.preventDefault();
      act('totp-feedback', api('POST', path, body()), function (answer) {
        byId(formId).reset();
        done(answer);
        return api('GET', 'security').then(showSecurity);
      }).catch(function () { });
    });
  }

  totpForm('totp-enroll-form', 'totp/enroll', function () {
    return { password: byId('totp-enroll-password').value };
  }, function (answer) {
    // No QR code is drawn here: the key is shown, and the otpauth link opens an authenticator app.
    setText('totp-manual-key', answer.secret);
    fill(document.querySelector('.totp-qr-wrap'), [el('a', { href: answer.otpauthUri, className: 'ghost-button' },
      ['Open in authenticator app'])]);
    byId('totp-confirm-form').hidden = false;
  });
  totpForm('totp-confirm-form', 'totp/confirm', function () {
    return { code: byId('totp-confirm-code').value };
  }, function (answer) {
    byId('totp-confirm-form').hidden = true;
    showRecoveryCodes(answer);
  });
  totpForm('totp-regenerate-form', 'totp/regenerate', function () {
    return { password: byId('totp-regenerate-password').value, code: byId('totp-regenerate-code').value };
  }, showRecoveryCodes);
  totpForm('totp-disable-form', 'totp/disable', function () {
    return { password: byId('totp-disable-password').value, code: byId('totp-disable-code').value };
  }, function () { });

  on('totp-copy-recovery', 'click', function () {
    if (navigator.clipboard) {
      navigator.clipboard.writeText(byId('totp-recovery-codes').textContent);
    }
  });
  on('totp-print-recovery', 'click', function () { window.print(); });
  on('totp-finish-recovery', 'click', function () {
    setText('totp-recovery-codes', '');
    byId('totp-recovery-panel').hidden = true;
  });

  on('section-security-form', 'submit', function (event) {
    event.preventDefault();
    var locks = {};
    Array.prototype.forEach.call(document.querySelectorAll('[data-section-lock]'), function (box) {
      locks[box.getAttribute('data-section-lock')] = box.checked;
    });
    act('section-security-feedback', api('POST', 'section-security', {
      currentPassword: byId('section-security-current-password').value,
      pin: byId('section-security-pin').value,
      pinConfirmation: byId('section-security-pin-confirmation').value,
      locks: locks
    }), function (status) {
      byId('section-security-form').reset();
      unlockedUntil = 0;
      applySecurity(status);
    }).catch(function () { });
  });

  // ---------------------------------------------------------------- administrator account

  // Saving signs every browser out; the reload asks for the new login.
  on('account-form', 'submit', function (event) {
    event.preventDefault();
    act('account-feedback', api('POST', 'account', {
      username: byId('account-username').value,
      currentPassword: byId('account-current-password').value,
      newPassword: byId('account-new-password').value,
      passwordConfirmation: byId('account-password-confirmation').value
    }), function () {
      window.setTimeout(function () { window.location.reload(); }, 1500);
    }).catch(function () { });
  });

  // ---------------------------------------------------------------- API keys and user operations

  function row(cells, action) {
    return el('tr', {}, cells.map(function (text) { return el('td', {}, [text]); }).concat([el('td', {}, [action])]));
  }

  function emptyRow(columns, text) {
    return el('tr', {}, [el('td', { colSpan: columns, className: 'empty-state' }, [text])]);
  }

  function revokeButton(path, what) {
    var button = el('button', { type: 'button', className: 'ghost-button boss-button-danger' }, ['Revoke']);
    button.addEventListener('click', function () {
      if (window.confirm('Revoke ' + what + '? Requests with it are refused at once.')) {
        act('api-keys-feedback', api('DELETE', path), loadKeys).catch(function () { });
      }
    });
    return button;
  }

  function loadKeys() {
    return api('GET', 'api-keys').then(function (answer) {
      var rows = answer.reloadCredentials.map(function (credential) {
        return row([credential.name || credential.clientId, 'Reload notice (paired device)', '-', 'Active', '-',
          formatTime(credential.pairedAt)], revokeButton('reload-credentials/' + encodeURIComponent(credential.clientId),
          'the reload credential of ' + (credential.name || credential.clientId)));
      }).concat(answer.keys.map(function (key) {
        return row([key.name, key.scopes.join(', '), key.prefix + '…',
          key.status + (key.expiresAt ? ' (expires ' + formatTime(key.expiresAt) + ')' : ''),
          formatTime(key.lastUsedAt), formatTime(key.createdAt)],
          key.status === 'Active' ? revokeButton('api-keys/' + encodeURIComponent(key.id), 'the key ' + key.name) : '-');
      }));
      fill(byId('api-keys-table-body'), rows.length ? rows : [emptyRow(7, 'No keys.')]);
      return answer;
    });
  }

  function loadOperations() {
    return api('GET', 'user-operations').then(function (answer) {
      fill(byId('api-operations-table-body'), answer.operations.length ? answer.operations.map(function (operation) {
        return row([operation.id + ' · ' + operation.origin, operation.type, operation.target, operation.state,
          formatTime(operation.updatedAt)], '-');
      }) : [emptyRow(6, 'No user operations since the server started.')]);
      return answer;
    });
  }

  onRefresh('section-api-keys', function () {
    return act('api-keys-feedback', Promise.all([loadKeys(), loadOperations()]).then(function () {
      return { message: 'Loaded' };
    })).catch(function () { });
  });
  on('refresh-api-operations', 'click', function () {
    loadOperations().catch(function (error) { feedback('api-keys-feedback', error.message, 'error'); });
  });

  on('open-external-api-key-modal', 'click', function () {
    byId('external-api-key-form').reset();
    feedback('external-api-key-description', 'Create a named key for a script or automation tool. The secret is shown only once.', 'idle');
    showModal('external-api-key-modal', true);
  });
  on('cancel-external-api-key', 'click', function () { showModal('external-api-key-modal', false); });
  on('external-api-key-form', 'submit', function (event) {
    event.preventDefault();
    var expiry = byId('external-api-key-expiry').value;
    api('POST', 'api-keys', {
      name: byId('external-api-key-name').value,
      scopes: Array.prototype.map.call(document.querySelectorAll('input[name="external-api-scope"]:checked'), function (box) {
        return box.value;
      }),
      expiresAt: expiry ? new Date(expiry).getTime() : 0
    }).then(function (answer) {
      showModal('external-api-key-modal', false);
      setText('reload-api-key-secret-value', answer.secret);
      byId('reload-api-key-secret').hidden = false;
      feedback('api-keys-feedback', 'Key created');
      return loadKeys();
    }, function (error) {
      feedback('external-api-key-description', error.message, 'error');
    });
  });
  on('copy-reload-api-key', 'click', function () {
    if (navigator.clipboard) {
      navigator.clipboard.writeText(byId('reload-api-key-secret-value').textContent);
    }
  });
  on('hide-reload-api-key', 'click', function () {
    setText('reload-api-key-secret-value', '');
    byId('reload-api-key-secret').hidden = true;
  });

  Object.keys(sectionFlags).forEach(function (id) {
    var refresher = refreshers[id] || function () { };
    refreshers[id] = function () {
      return gated(sectionFlags[id], refresher);
    };
  });

  // ---------------------------------------------------------------- log out and polling

  var logoutButton = byId('logout-button');
  if (logoutButton) {
    // The server ends the console session; browsers keep Basic credentials until they are
    // replaced, so wrong ones are sent once.
    logoutButton.addEventListener('click', function () {
      api('POST', 'logout').finally(function () {
        return fetch('/boss.php/admin/status', { headers: { Authorization: 'Basic ' + btoa('logout:logout') } });
      }).finally(function () {
        window.location.reload();
      });
    });
  }

  refresh();
  window.setInterval(function () {
    refresh();
    if (sectionOpen('section-logs')) {
      refreshSection('section-logs');
    }
  }, pollMs);
})();
