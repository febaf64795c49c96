/*
 * Page side of the app's JS bridge (WebViewHelper.JsInterface, exposed as window.gs_AppJsInterface).
 * The app injects this file after every page load and answers through window.gs_callback(name, obj).
 *
 * A page uses window.gs_app: gs_app.userInfo(function (info) {...}), gs_app.share(text),
 * gs_app.paywallCheck("assinante", true, callback), gs_app.close(), ...
 * Every answer also goes to window.gs_onCallback(name, obj) when the page defines it, and to a
 * "gs_callback" DOM event on document (event.detail = {name: ..., data: ...}).
 * Kept ASCII-only: the app decodes it with atob.
 */
(function () {
    if (window.gs_app) return; // already injected in this page

    var pendentes = {}; // name -> callbacks waiting for the next answer with that name

    function enviar(cmd, params) {
        var ponte = window.gs_AppJsInterface;
        if (!ponte) return false;
        ponte.sendCommand(params === undefined ? cmd : JSON.stringify({ cmd: cmd, params: params }));
        return true;
    }

    function aguardar(nome, callback) {
        if (typeof callback !== 'function') return;
        (pendentes[nome] = pendentes[nome] || []).push(callback);
    }

    window.gs_callback = function (nome, obj) {
        var lista = pendentes[nome] || [];
        delete pendentes[nome];
        for (var i = 0; i < lista.length; i++) {
            try { lista[i](obj); } catch (e) { console.log('gs_callback ' + nome + ': ' + e); }
        }
        if (typeof window.gs_onCallback === 'function') window.gs_onCallback(nome, obj);
        var evento = document.createEvent('CustomEvent');
        evento.initCustomEvent('gs_callback', false, false, { name: nome, data: obj });
        document.dispatchEvent(evento);
    };

    window.gs_app = {
        close: function () { return enviar('close'); },
        share: function (texto) { return enviar('share', String(texto)); },
        openExternal: function (url) { return enviar('openExternal', String(url)); },
        userInfo: function (callback) {
            aguardar('userInfo', callback);
            return enviar('userInfo');
        },
        // tipo "assinante" checks premium content; incrementa counts this read in the monthly limit.
        // The answer is the user info plus podeAcessar (true/false).
        paywallCheck: function (tipo, incrementa, callback) {
            var nome = incrementa ? 'paywallCheckIncrement' : 'paywallCheck';
            aguardar(nome, callback);
            return enviar(nome, String(tipo || ''));
        },
        paywallDone: function () { return enviar('paywallDone'); },
        sessionRefresh: function (callback) {
            aguardar('sessionRefresh', callback);
            return enviar('sessionRefresh');
        },
        webviewBackEnabled: function (ativo) { return enviar('webviewBackEnabled', !!ativo); },
        appVersion: function () {
            return window.gs_AppJsInterface ? window.gs_AppJsInterface.getAppVersion() : null;
        }
    };
})();
