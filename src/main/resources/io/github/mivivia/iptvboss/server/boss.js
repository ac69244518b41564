// IPTVBoss XC Server Console: status, reload, sync and pairing codes.
(function () {
  'use strict';

  var config = document.getElementById('boss-config');
  var csrfToken = config ? config.getAttribute('data-csrf-token') || '' : '';
  var pollMs = config ? parseInt(config.getAttribute('data-poll-ms'), 10) || 10000 : 10000;

  function byId(id) {
    return document.getElementById(id);
  }

  function setText(id, text) {
    var element = byId(id);
    if (element) {
      element.textContent = text;
    }
  }

  function note(text) {
    var element = byId('hero-action-note');
    if (element) {
      element.textContent = text;
      element.hidden = !text;
    }
  }

  function post(path) {
    return fetch(path, {
      method: 'POST',
      credentials: 'same-origin',
      headers: { 'X-CSRF-Token': csrfToken }
    }).then(function (response) {
      return response.json();
    });
  }

  function refresh() {
    fetch('/boss.php/admin/status', { credentials: 'same-origin' })
      .then(function (response) {
        return response.json();
      })
      .then(function (status) {
        setText('status-sync', status.syncRunning ? 'Running' : (status.startupState === 'BOOTSTRAP_REQUIRED' ? 'Waiting for database' : 'Idle'));
        setText('refresh-state', status.refreshState || 'Waiting');
        setText('pairing-server-url', status.serverUrl || '');
        var warning = byId('transport-warning');
        if (warning) {
          warning.hidden = status.httpsRequired || window.location.protocol === 'https:';
        }
      })
      .catch(function () {
        setText('status-sync', 'Unavailable');
      });
  }

  var reloadButton = document.querySelector('[data-action="reload"]');
  if (reloadButton) {
    reloadButton.addEventListener('click', function () {
      post('/boss.php/admin/reload').then(function (answer) {
        note(answer.message || '');
      });
    });
  }

  var syncButton = byId('sync-button');
  if (syncButton) {
    syncButton.addEventListener('click', function () {
      post('/boss.php/admin/sync').then(function (answer) {
        note(answer.message || '');
        refresh();
      });
    });
  }

  var pairingButton = byId('generate-pairing-code');
  if (pairingButton) {
    pairingButton.addEventListener('click', function () {
      post('/boss.php/admin/pairing-code').then(function (answer) {
        var card = byId('pairing-code-card');
        if (card) {
          card.hidden = false;
        }
        setText('pairing-code-value', answer.pairingCode || '-');
        setText('pairing-code-expiry', answer.expiresAt ? 'Valid until ' + new Date(answer.expiresAt).toLocaleTimeString() : 'Not active');
      });
    });
  }

  var pairingValue = byId('pairing-code-value');
  if (pairingValue && navigator.clipboard) {
    pairingValue.addEventListener('click', function () {
      navigator.clipboard.writeText(pairingValue.textContent);
    });
  }

  var logoutButton = byId('logout-button');
  if (logoutButton) {
    // Browsers keep Basic credentials until they are replaced, so wrong ones are sent once.
    logoutButton.addEventListener('click', function () {
      fetch('/boss.php/admin/status', { headers: { Authorization: 'Basic ' + btoa('logout:logout') } })
        .finally(function () {
          window.location.reload();
        });
    });
  }

  refresh();
  window.setInterval(refresh, pollMs);
})();
