/*
 * Runs an embedded HTTP server that exposes one JSON endpoint plus a single-page dashboard for
 * editing the bot configuration. Requests to /api/config read the configuration through
 * ConfigManager.getConfig and write it back through ConfigManager.saveConfig, with Gson converting
 * between BotConfig and JSON in both directions. Every other path returns the dashboard page. The
 * page's script fetches the configuration once on load and keeps it in one in-memory object that
 * the editors change in place. It posts that whole object back when the save button is pressed, so
 * nothing is stored until that POST succeeds.
 */
package com.example.waresponder

import android.content.Context
import com.google.gson.Gson
import fi.iki.elonen.NanoHTTPD
import java.util.HashMap

/**
 * NanoHTTPD calls serve on its own request threads for each incoming request. This class only
 * builds responses and never calls start, so nothing listens on the given port until a caller
 * starts the server. The Context is used only to pass to ConfigManager.
 */
class WebServer(private val context: Context, port: Int) : NanoHTTPD(port) {

    /**
     * One Gson instance handles both reading and writing, so the JSON keys the dashboard relies on
     * (welcomeMessage, invalidOptionMessage, apiKey, trialPlan, menuOptions) must match the
     * serialized field names of BotConfig.
     */
    private val gson = Gson()

    /**
     * Routes on the exact path only: "/api/config" dispatches on the method, and any other path,
     * with any method, gets the dashboard with status 200. Each branch is an expression, so the
     * if/else chain and the try/catch themselves yield the returned Response.
     */
    override fun serve(session: IHTTPSession): Response {
        val uri = session.uri
        val method = session.method

        // Exact string comparison, so "/api/config/" with a trailing slash falls through to the
        // dashboard and not to the API.
        if (uri == "/api/config") {
            return if (method == Method.GET) {
                val config = ConfigManager.getConfig(context)
                // The configuration goes out exactly as getConfig returns it, and the dashboard
                // later posts this same object back. Any serialized field that the page has no
                // input for is therefore sent back with its loaded value.
                newFixedLengthResponse(Response.Status.OK, "application/json", gson.toJson(config))
            } else if (method == Method.POST) {
                // Any exception from header handling, body parsing, JSON conversion or saving
                // lands in the catch below and becomes a 500 response instead of escaping serve.
                try {
                    // parseBody fills this map instead of returning the body: for a POST that is
                    // neither multipart nor form-encoded, NanoHTTPD stores the raw body text under
                    // the key "postData".
                    val map = HashMap<String, String>()
                    // parseBody decodes a body without a charset as US-ASCII; the dashboard sends UTF-8
                    val type = session.headers["content-type"]
                    // NanoHTTPD lowercases incoming header names, so the lookup must use
                    // "content-type". The header is rewritten before parseBody because parseBody
                    // reads the charset from it, and a type that already names a charset is left
                    // alone. Example: "application/json", the header the dashboard's save sends,
                    // becomes "application/json; charset=UTF-8".
                    if (type != null && !type.contains("charset")) session.headers["content-type"] = "$type; charset=UTF-8"
                    session.parseBody(map)
                    // Null when parseBody stored no raw body, for example on an empty POST body or
                    // a form-encoded one, whose fields go into the parameters instead.
                    val json = map["postData"]

                    if (json != null) {
                        // Malformed JSON makes fromJson throw, which the catch below answers with
                        // 500. The decoded object is handed to saveConfig as is, with no checks on
                        // its fields here.
                        val newConfig = gson.fromJson(json, BotConfig::class.java)
                        ConfigManager.saveConfig(context, newConfig)
                        // The reply carries only a status flag and does not echo the saved
                        // configuration. The dashboard checks just res.ok and keeps using its own
                        // in-memory copy.
                        newFixedLengthResponse(
                                Response.Status.OK,
                                "application/json",
                                "{\"status\":\"ok\"}"
                        )
                    } else {
                        // The dashboard never shows this text; it answers any non-OK status with
                        // the same generic alert.
                        newFixedLengthResponse(
                                Response.Status.BAD_REQUEST,
                                "text/plain",
                                "Missing body"
                        )
                    }
                } catch (e: Exception) {
                    // Writes the full trace to standard error on the server side. The client gets
                    // only the exception message as plain text, which the dashboard does not
                    // display either.
                    e.printStackTrace()
                    newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.message)
                }
            } else {
                // Reached for any method other than GET and POST on /api/config, such as PUT or
                // DELETE.
                newFixedLengthResponse(
                        Response.Status.METHOD_NOT_ALLOWED,
                        "text/plain",
                        "Method not allowed"
                )
            }
        } else {
            // Serve the Dashboard
            return newFixedLengthResponse(
                    Response.Status.OK,
                    "text/html",
                    getHtml()
            )
        }
    }

    /**
     * Builds the whole dashboard as one raw string on each call. Inside it, ${'$'} yields a
     * literal dollar sign, so the template placeholders reach the browser as JavaScript ${...} and
     * are not filled in by Kotlin. trimIndent only drops the blank first and last lines, because
     * the doctype line starts at column zero and leaves no common indent. In the script,
     * showSection reads the global event, so it works only from a nav item's onclick. insertText
     * writes option edits back through updateOptionContent because setting value fires no keyup.
     */
    private fun getHtml(): String {
        // renderOptions rebuilds every card from currentConfig, sorting keys naturally, so 10, 2,
        // 1.1 become 1.1, 2, 10. It keeps only cards whose key or text contains the filter,
        // ignoring case. A key reaches the inline handlers as a JSON literal passed through esc,
        // which the browser decodes before running it: a"b becomes &#34;a\&#34;b&#34; and runs as
        // "a\"b". addNewOption reports an existing key only when its text is non-empty. saveConfig
        // copies the four top-level fields, then shows a check after 500 ms and the save icon
        // after 2000 ms. A non-OK reply leaves a warning icon.
        return """
<!DOCTYPE html>
<html lang="pt-BR">
<head>
    <meta charset="UTF-8">
    <meta name="viewport" content="width=device-width, initial-scale=1.0">
    <title>WA Bot Manager Pro</title>
    <link href="https://cdnjs.cloudflare.com/ajax/libs/font-awesome/6.0.0/css/all.min.css" rel="stylesheet">
    <style>
        :root { --primary: #00a884; --dark: #111b21; --light: #f0f2f5; --white: #ffffff; --gray: #8696a0; --sidebar: #202c33; --active: #2a3942; }
        body { font-family: 'Segoe UI', system-ui, sans-serif; margin: 0; background-color: var(--dark); color: var(--light); height: 100vh; display: flex; overflow: hidden; }
        
        /* Sidebar */
        .sidebar { width: 260px; background-color: var(--sidebar); display: flex; flex-direction: column; border-right: 1px solid #374045; }
        .logo { padding: 20px; font-size: 20px; font-weight: bold; color: var(--light); border-bottom: 1px solid #374045; display: flex; align-items: center; gap: 10px; }
        .logo i { color: var(--primary); font-size: 24px; }
        .nav-links { flex: 1; padding: 20px 0; }
        .nav-item { padding: 12px 24px; cursor: pointer; color: var(--gray); transition: 0.3s; display: flex; align-items: center; gap: 12px; font-size: 15px; }
        .nav-item:hover { background-color: var(--active); color: var(--light); }
        .nav-item.active { background-color: var(--active); color: var(--primary); border-left: 4px solid var(--primary); }
        .nav-icon { width: 20px; text-align: center; }

        /* Main Content */
        .main { flex: 1; overflow-y: auto; padding: 30px; background-color: #0b141a; position: relative; }
        .section { display: none; animation: fadeIn 0.3s; }
        .section.active { display: block; }
        @keyframes fadeIn { from { opacity: 0; transform: translateY(10px); } to { opacity: 1; transform: translateY(0); } }

        h1, h2, h3 { color: var(--light); margin-top: 0; }
        .card { background-color: var(--sidebar); border-radius: 10px; padding: 20px; margin-bottom: 20px; box-shadow: 0 4px 6px rgba(0,0,0,0.2); border: 1px solid #374045; }
        
        /* Forms */
        label { display: block; margin-bottom: 8px; color: var(--gray); font-size: 13px; font-weight: 500; }
        input, textarea, select { width: 100%; background-color: var(--active); border: 1px solid #374045; color: var(--light); padding: 12px; border-radius: 8px; box-sizing: border-box; font-family: inherit; font-size: 14px; transition: 0.2s; }
        input:focus, textarea:focus, select:focus { border-color: var(--primary); outline: none; }
        textarea { min-height: 120px; resize: vertical; line-height: 1.5; }
        
        /* Buttons */
        .btn { padding: 10px 20px; border-radius: 6px; border: none; font-weight: 600; cursor: pointer; transition: 0.2s; display: inline-flex; align-items: center; gap: 8px; }
        .btn-primary { background-color: var(--primary); color: white; }
        .btn-primary:hover { background-color: #008f6f; }
        .btn-danger { background-color: #ef5350; color: white; padding: 6px 12px; font-size: 12px; }
        .btn-chip { background-color: #374248; color: var(--primary); font-size: 12px; padding: 5px 10px; border-radius: 15px; margin-top: 5px; cursor: pointer; border: 1px solid var(--primary); }
        .btn-chip:hover { background-color: var(--active); }

        /* Grid */
        .grid-2 { display: grid; grid-template-columns: 1fr 1fr; gap: 20px; }
        
        .fab-save { position: fixed; bottom: 30px; right: 30px; background-color: var(--primary); color: white; width: 60px; height: 60px; border-radius: 50%; display: flex; align-items: center; justify-content: center; font-size: 24px; box-shadow: 0 4px 15px rgba(0, 168, 132, 0.4); cursor: pointer; transition: 0.3s; border: none; }
        .fab-save:hover { transform: scale(1.1); }
        
        /* Custom Scrollbar */
        ::-webkit-scrollbar { width: 8px; }
        ::-webkit-scrollbar-track { background: var(--dark); }
        ::-webkit-scrollbar-thumb { background: #374045; border-radius: 4px; }
    </style>
</head>
<body>
    <div class="sidebar">
        <div class="logo">
            <i class="fab fa-whatsapp"></i> Bot Manager
        </div>
        <div class="nav-links">
            <div class="nav-item active" onclick="showSection('general')">
                <span class="nav-icon"><i class="fas fa-home"></i></span> Geral
            </div>
            <div class="nav-item" onclick="showSection('menus')">
                <span class="nav-icon"><i class="fas fa-list-ul"></i></span> Editor de Menu
            </div>
            <div class="nav-item" onclick="showSection('api')">
                <span class="nav-icon"><i class="fas fa-plug"></i></span> Integrações
            </div>
        </div>
    </div>

    <div class="main">
        <!-- Section: General -->
        <div id="general" class="section active">
            <h2>⚙️ Configurações Gerais</h2>
            
            <div class="card">
                <label>Mensagem de Boas-Vindas (Menu Principal)</label>
                <textarea id="welcomeMessage" placeholder="Olá! Seja bem vindo..."></textarea>
                <div style="margin-top: 10px;">
                    <button class="btn-chip" onclick="insertText('welcomeMessage', '{name}')">+ Nome Cliente</button>
                    <button class="btn-chip" onclick="insertText('welcomeMessage', '*')">+ Negrito</button>
                </div>
            </div>

            <div class="card">
                <label>Mensagem de Opção Inválida</label>
                <input type="text" id="invalidOptionMessage">
            </div>
        </div>

        <!-- Section: Menus -->
        <div id="menus" class="section">
            <div style="display: flex; justify-content: space-between; align-items: center; margin-bottom: 20px;">
                <h2>📝 Editor de Menus</h2>
                <button class="btn btn-primary" onclick="addNewOption()"><i class="fas fa-plus"></i> Nova Opção</button>
            </div>
            
            <div class="card">
                <input type="text" id="searchMenu" placeholder="🔍 Buscar opção..." onkeyup="filterMenu()">
            </div>

            <div id="optionsContainer"></div>
        </div>

        <!-- Section: API -->
        <div id="api" class="section">
            <h2>🔌 Integrações (IPTV / CloudServe)</h2>
            
            <div class="card">
                <div class="grid-2">
                    <div>
                        <label>API Key (CloudServe)</label>
                        <input type="password" id="apiKey" placeholder="Cole sua chave aqui">
                    </div>
                    <div>
                        <label>Plano Padrão</label>
                        <input type="text" id="trialPlan" list="planList" placeholder="Ex: starter, trial_8h">
                        <datalist id="planList">
                            <option value="starter">Starter</option>
                            <option value="professional">Professional</option>
                            <option value="test">Test / Trial</option>
                        </datalist>
                    </div>
                </div>
                <div style="margin-top: 20px; font-size: 14px; color: var(--gray);">
                    <i class="fas fa-info-circle"></i> Para gerar testes, use a tag especial nas opções de menu.
                </div>
            </div>
        </div>
        
        <!-- FAB Save -->
        <button class="fab-save" onclick="saveConfig()" title="Salvar Tudo"><i class="fas fa-save"></i></button>
    </div>

    <script>
        let currentConfig = {};

        // Navigation
        function showSection(id) {
            document.querySelectorAll('.section').forEach(el => el.classList.remove('active'));
            document.getElementById(id).classList.add('active');
            document.querySelectorAll('.nav-item').forEach(el => el.classList.remove('active'));
            event.currentTarget.classList.add('active');
        }

        function insertText(targetId, text) {
            const el = document.getElementById(targetId);
            const start = el.selectionStart;
            const end = el.selectionEnd;
            const val = el.value;
            el.value = val.substring(0, start) + text + val.substring(end);
            el.focus();
            el.selectionStart = el.selectionEnd = start + text.length;
            
            // Trigger change if it's a dynamic option
            if(targetId.startsWith('opt_')) {
                const key = targetId.replace('opt_', '');
                updateOptionContent(key, el.value);
            }
        }

        // Data Loading
        async function loadConfig() {
            try {
                const res = await fetch('/api/config');
                currentConfig = await res.json();
                
                document.getElementById('welcomeMessage').value = currentConfig.welcomeMessage;
                document.getElementById('invalidOptionMessage').value = currentConfig.invalidOptionMessage;
                document.getElementById('apiKey').value = currentConfig.apiKey || '';
                document.getElementById('trialPlan').value = currentConfig.trialPlan || 'starter';
                
                renderOptions();
            } catch (e) {
                alert('Erro ao carregar configurações: ' + e);
            }
        }

        function renderOptions() {
            const container = document.getElementById('optionsContainer');
            container.innerHTML = '';
            const filter = document.getElementById('searchMenu').value.toLowerCase();
            
            const keys = Object.keys(currentConfig.menuOptions).sort((a, b) => {
                return a.localeCompare(b, undefined, {numeric: true, sensitivity: 'base'});
            });
            
            keys.forEach(key => {
                if (filter && !key.toLowerCase().includes(filter) && !currentConfig.menuOptions[key].toLowerCase().includes(filter)) return;
                
                const arg = esc(JSON.stringify(key));
                const div = document.createElement('div');
                div.className = 'card';
                div.innerHTML = `
                    <div style="display: flex; justify-content: space-between; align-items: center; margin-bottom: 15px;">
                        <div>
                            <span style="background:var(--active); padding: 5px 10px; border-radius: 4px; font-family: monospace; color: var(--primary);">Opção: <b>${'$'}{esc(key)}</b></span>
                        </div>
                        <button class="btn btn-danger" onclick="deleteOption(${'$'}{arg})"><i class="fas fa-trash"></i></button>
                    </div>
                    <textarea id="opt_${'$'}{esc(key)}" onkeyup="updateOptionContent(${'$'}{arg}, this.value)" placeholder="Digite a resposta para esta opção...">${'$'}{esc(currentConfig.menuOptions[key])}</textarea>
                    <div style="margin-top: 10px; border-top: 1px solid #374045; padding-top: 10px;">
                        <button class="btn-chip" onclick="insertText('opt_' + ${'$'}{arg}, '{{GERAR_TESTE}}')">⚡ Gerar Teste (Padrão)</button>
                        <button class="btn-chip" onclick="insertText('opt_' + ${'$'}{arg}, '{{GERAR_TESTE:vip}}')">⚡ Gerar Teste (VIP)</button>
                        <button class="btn-chip" onclick="insertText('opt_' + ${'$'}{arg}, '👉 Digite 1 para Voltar')">🔙 Voltar</button>
                    </div>
                `;
                container.appendChild(div);
            });
        }

        // Escapes text for HTML; keys go into the inline handlers as JSON strings (arg)
        function esc(text) { return String(text).replace(/[&<>"']/g, c => '&#' + c.charCodeAt(0) + ';'); }

        function filterMenu() { renderOptions(); }

        function addNewOption() {
            const key = prompt("Nova Opção (Ex: 1, 2, financeiro, 1.1):");
            if (key) {
                if (currentConfig.menuOptions[key]) alert('Já existe!');
                else {
                    currentConfig.menuOptions[key] = "";
                    renderOptions();
                    // Focus logic could go here
                }
            }
        }

        function deleteOption(key) {
            if (confirm('Excluir Opção ' + key + '?')) {
                delete currentConfig.menuOptions[key];
                renderOptions();
            }
        }

        function updateOptionContent(key, value) {
            currentConfig.menuOptions[key] = value;
        }

        async function saveConfig() {
            // Gather global fields
            currentConfig.welcomeMessage = document.getElementById('welcomeMessage').value;
            currentConfig.invalidOptionMessage = document.getElementById('invalidOptionMessage').value;
            currentConfig.apiKey = document.getElementById('apiKey').value;
            currentConfig.trialPlan = document.getElementById('trialPlan').value;
            
            // Saving animation
            const btn = document.querySelector('.fab-save');
            btn.innerHTML = '<i class="fas fa-spinner fa-spin"></i>';

            try {
                const res = await fetch('/api/config', {
                    method: 'POST',
                    headers: {'Content-Type': 'application/json'},
                    body: JSON.stringify(currentConfig)
                });
                
                if (res.ok) {
                    setTimeout(() => btn.innerHTML = '<i class="fas fa-check"></i>', 500);
                    setTimeout(() => btn.innerHTML = '<i class="fas fa-save"></i>', 2000);
                } else {
                    alert('Erro ao salvar');
                    btn.innerHTML = '<i class="fas fa-exclamation-triangle"></i>';
                }
            } catch (e) {
                alert('Erro: ' + e);
                btn.innerHTML = '<i class="fas fa-save"></i>';
            }
        }

        loadConfig();
    </script>
</body>
</html>
""".trimIndent()
    }
}
