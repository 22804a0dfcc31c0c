/*
 * Page script of the node editors (JSEditor): unieditor.html (UniEditor, ReviewEditor) and
 * moduleeditor.html (ModuleEditor). The page shows the editor's root node and its subtree: for
 * each node its id, name, description (HTML) and the attributes JSEditor hands over, and commits
 * an edited field when it is left (or on saveEditor / Ctrl+S).
 *
 * Java functions the page calls (BrowserFunctions of JSEditor), registered once the page has
 * started loading, so the page waits for them before it starts:
 *   getStartNode(), loadNodeTreeByUUID(uuid), loadNodeByUUID(uuid), getNodeTypeByUUID(uuid),
 *   getSelectedNode(), setRequalityFocus(uuid), getReadOnlyMode(), getReadOnlyModeOnNode(uuid),
 *   changeNodeId(uuid, id), changeNodeName(uuid, name), changeNodeAttr(uuid, key, value),
 *   canContainType(uuid, type), createNode(uuid, type, id), canDeleteNode(uuid), removeNode(uuid),
 *   getNodeUUIDByQID(qid), openEditorForNode(uuid), isNodeHeader(uuid), getChildNumber(uuid),
 *   debug_level(), printToConsole(text).
 * Functions Java calls: onChangeNode(uuid), onEvents(json), onChangeFocus([uuid]), saveEditor(),
 * testStepUpdate(uuid), findText(text, caseSensitive, backwards, wrapAround), getSelectionText().
 *
 * A node as JSEditor.node2jsonString gives it:
 *   {"uuid": "...", "id": "...", "children": ["uuid", ...],
 *    "attributes": {"<key>": {"key", "type" (AttributeType name), "value" (raw), "newvalue"
 *    (resolved), "origin", "availability", "isGenerated"}, ...}}
 * plus, for Requirement, TextNode and Location, "_lhidden" whose newvalue tells a hidden node.
 */

// "uni" (UniEditor, ReviewEditor) or "module" (ModuleEditor); set by the html page
var EDITOR_LAYOUT = window.EDITOR_LAYOUT || 'uni';

// node JSON by UUID, for every node shown
var nodes = {};
var rootUUID = null;
// UUID of the node the editor selection is on
var focusedUUID = null;
// a focus Java asked for before the nodes were shown
var pendingFocus = null;
// the node last sent to Java with setRequalityFocus; Java moving the focus itself clears it
var sentFocus = null;
// JSEditor.editMode: bit 1 requirements read-only, bit 2 test purposes read-only (ReviewEditor: 3)
var editMode = 0;
var started = false;

// types offered by "Add"; each is shown only where canContainType allows it
var CHILD_TYPES = ['Requirement', 'TextNode', 'TestPurpose', 'Comment', 'TestProcedure', 'TestStep'];
// attributes shown in the node head rather than in the attribute table
var HEAD_KEYS = {'_id': 1, '_type': 1, '_name': 1, '_description': 1, '_lhidden': 1, '_nameorid': 1};
// getReadOnlyModeOnNode answers this for virtual nodes
var MODE_VIRTUAL_RO = 8;
var MODE_REQ_RO = 1;
var MODE_TP_RO = 2;

// ------------------------------------------------------------------ helpers

function trace(text) {
	try {
		if (typeof debug_level === 'function' && debug_level() > 0)
			printToConsole('' + text);
	} catch (e) {
	}
}

function el(tag, cls, text) {
	var e = document.createElement(tag);
	if (cls)
		e.className = cls;
	if (text !== undefined && text !== null)
		e.textContent = '' + text;
	return e;
}

function nodeElement(uuid) {
	return document.getElementById('n-' + uuid);
}

function childrenElement(uuid) {
	var ne = nodeElement(uuid);
	return ne ? ne.querySelector('.nchildren') : null;
}

/** The attribute record of a node, or null. */
function attr(node, key) {
	return node && node.attributes && node.attributes[key] ? node.attributes[key] : null;
}

/** The text an editor field starts with: the raw value when there is one, else the resolved value. */
function editValue(a) {
	if (!a)
		return '';
	var v = (a.value !== undefined && a.value !== null && a.type !== 'HTML') ? a.value : a.newvalue;
	return v === undefined || v === null ? '' : '' + v;
}

function nodeType(node) {
	var a = attr(node, '_type');
	if (a && a.newvalue)
		return '' + a.newvalue;
	try {
		return getNodeTypeByUUID(node.uuid);
	} catch (e) {
		return '';
	}
}

/** "_expectedResults" -> "Expected Results", "coverageStatus" -> "Coverage Status". */
function label(key) {
	var s = key.replace(/^[_%]+/, '').replace(/([a-z])([A-Z])/g, '$1 $2');
	return s.charAt(0).toUpperCase() + s.substring(1);
}

function isReadOnly(node) {
	var mode = editMode;
	try {
		mode |= getReadOnlyModeOnNode(node.uuid);
	} catch (e) {
	}
	var type = nodeType(node);
	return (mode & MODE_VIRTUAL_RO) != 0
		|| ((mode & MODE_REQ_RO) != 0 && type == 'Requirement')
		|| ((mode & MODE_TP_RO) != 0 && type == 'TestPurpose');
}

function parseNode(json) {
	if (json === null || json === undefined || json === '')
		return null;
	return JSON.parse(json);
}

// ------------------------------------------------------------------ loading and drawing

/** Loads the subtree of uuid (depth first) into nodes. */
function loadTree(uuid) {
	var list = parseNode(loadNodeTreeByUUID(uuid));
	if (!list)
		return;
	for (var i = 0; i < list.length; i++)
		nodes[list[i].uuid] = list[i];
}

function start() {
	if (started)
		return;
	// JSEditor registers its functions only after it has set the page's URL
	if (typeof getStartNode !== 'function' || typeof loadNodeTreeByUUID !== 'function') {
		setTimeout(start, 50);
		return;
	}
	started = true;
	try {
		editMode = getReadOnlyMode() || 0;
	} catch (e) {
	}
	rootUUID = getStartNode();
	loadTree(rootUUID);
	var root = document.getElementById('editor');
	root.innerHTML = '';
	var re = drawTree(rootUUID, 1);
	if (re)
		root.appendChild(re);
	numberHeaders();
	// the first focus request names the node the editor was opened for (JSEditor.setRequalityFocus)
	var sel = getSelectedNode();
	setRequalityFocus(sel);
	sel = pendingFocus || getSelectedNode();
	pendingFocus = null;
	showFocus(sel, true);
}

/** The element of node uuid with its children, drawn from nodes. */
function drawTree(uuid, depth) {
	var node = nodes[uuid];
	if (!node)
		return null;
	var ne = drawNode(node, depth);
	var ce = ne.querySelector('.nchildren');
	var ch = node.children || [];
	for (var i = 0; i < ch.length; i++) {
		var c = drawTree(ch[i], depth + 1);
		if (c)
			ce.appendChild(c);
	}
	return ne;
}

function drawNode(node, depth) {
	var ro = isReadOnly(node);
	var type = nodeType(node);
	var ne = el('div', 'node');
	ne.id = 'n-' + node.uuid;
	ne.setAttribute('data-uuid', node.uuid);
	ne.setAttribute('data-depth', depth);
	ne.setAttribute('data-type', type);
	if (ro)
		ne.className += ' readonly';
	var head;
	if (EDITOR_LAYOUT == 'module') {
		head = el('h' + Math.min(depth, 6), 'nhead');
		head.appendChild(el('span', 'nnum'));
		// the heading is the name or, without a name, the id (JSEditor.changeNodeAttr "_name")
		head.appendChild(field(node, '_name', 'STRING', ro, 'span'));
		head.appendChild(el('span', 'ntype', type));
	} else {
		head = el('div', 'nhead');
		head.appendChild(el('span', 'ntype', type));
		head.appendChild(el('span', 'flabel', 'Id'));
		head.appendChild(field(node, '_id', 'STRING', ro));
		if (type == 'Requirement' || attr(node, '_name')) {
			head.appendChild(el('span', 'flabel', 'Name'));
			head.appendChild(field(node, '_name', 'STRING', ro));
		}
	}
	head.appendChild(actions(node, type, ro));
	ne.appendChild(head);
	ne.appendChild(field(node, '_description', 'HTML', ro));
	var table = el('table', 'nattrs');
	ne.appendChild(table);
	ne.appendChild(el('div', 'nchildren'));
	fillAttributes(node, table, ro);
	updateState(node, ne);
	return ne;
}

/** Hidden nodes (the synthetic "_lhidden" attribute) are drawn greyed. */
function updateState(node, ne) {
	var h = attr(node, '_lhidden');
	var hidden = h && (h.newvalue === true || h.newvalue === 'true');
	if (hidden && ne.className.indexOf(' hidden') < 0)
		ne.className += ' hidden';
	if (!hidden)
		ne.className = ne.className.replace(' hidden', '');
}

/**
 * The "Add" choice (types the node can hold) and the "Delete" button of a node head; a read-only
 * node (ReviewEditor) keeps "Add", so that comments can be added to it.
 */
function actions(node, type, ro) {
	var box = el('span', 'nactions');
	var sel = el('select', 'nadd');
	var first = el('option', null, 'Add...');
	first.value = '';
	sel.appendChild(first);
	for (var i = 0; i < CHILD_TYPES.length; i++) {
		var ok = false;
		try {
			ok = canContainType(node.uuid, CHILD_TYPES[i]);
		} catch (e) {
		}
		if (ok) {
			var o = el('option', null, label(CHILD_TYPES[i]));
			o.value = CHILD_TYPES[i];
			sel.appendChild(o);
		}
	}
	if (sel.options.length > 1) {
		sel.onchange = function() {
			var t = sel.value;
			sel.selectedIndex = 0;
			if (t)
				addChild(node.uuid, t);
		};
		box.appendChild(sel);
	}
	var can = false;
	try {
		can = !ro && canDeleteNode(node.uuid);
	} catch (e) {
	}
	if (can) {
		var del = el('button', 'ndel', 'Delete');
		del.onclick = function() {
			saveEditor();
			removeNode(node.uuid);
		};
		box.appendChild(del);
	}
	return box;
}

/** Rows of the attribute table: every attribute handed over but those shown in the head. */
function fillAttributes(node, table, ro) {
	table.innerHTML = '';
	var keys = [];
	for (var k in node.attributes) {
		if (!HEAD_KEYS[k])
			keys.push(k);
	}
	keys.sort();
	for (var i = 0; i < keys.length; i++) {
		var a = node.attributes[keys[i]];
		var tr = el('tr');
		tr.appendChild(el('th', null, label(keys[i])));
		var td = el('td');
		td.appendChild(field(node, keys[i], a.type, ro || a.isGenerated === true));
		tr.appendChild(td);
		table.appendChild(tr);
	}
}

/**
 * The editor of one attribute, by type. STRING and HTML values are edited (JSEditor stores what the
 * page sends as text, and "_description" as HTML); the other types are shown: BOOL as a check box,
 * LIST as its items, REFERENCE as a link, INT, FLOAT, DATE and ENUM as their value.
 */
function field(node, key, type, ro, tag) {
	var a = attr(node, key);
	var f;
	var edit = null;
	if (key == '_name' && EDITOR_LAYOUT == 'module') {
		f = el(tag || 'span', 'f', nameOrId(node));
		edit = 'text';
	} else if (type == 'HTML') {
		f = el('div', 'f html');
		f.innerHTML = editValue(a);
		edit = 'html';
	} else if (type == 'STRING' || !type) {
		f = el('input', 'f');
		f.type = 'text';
		f.value = editValue(a);
		edit = 'input';
	} else if (type == 'BOOL') {
		f = el('input', 'f');
		f.type = 'checkbox';
		f.checked = a && (a.newvalue === true || a.newvalue === 'true');
		f.disabled = true;
	} else if (type == 'LIST') {
		f = el('span', 'f list');
		var items = a && a.newvalue instanceof Array ? a.newvalue : [];
		for (var i = 0; i < items.length; i++)
			f.appendChild(refLink(items[i]));
	} else if (type == 'REFERENCE') {
		f = el('span', 'f');
		if (a && a.newvalue !== null && a.newvalue !== undefined)
			f.appendChild(refLink(a.newvalue));
	} else {
		f = el('span', 'f value', a ? a.newvalue : '');
	}
	f.setAttribute('data-key', key);
	f.setAttribute('data-uuid', node.uuid);
	f.setAttribute('data-type', type || 'STRING');
	if (edit) {
		f.setAttribute('data-edit', edit);
		if (edit == 'input')
			f.readOnly = ro;
		else
			f.setAttribute('contenteditable', ro ? 'false' : 'true');
		if (!ro)
			f.setAttribute('data-editable', 'true');
	}
	f.origValue = fieldValue(f);
	return f;
}

/** A link to the node a reference text names; a click opens it here or in its own editor. */
function refLink(text) {
	var a = el('a', 'ref', text);
	a.href = '#';
	a.onclick = function() {
		var uuid = null;
		try {
			uuid = getNodeUUIDByQID('' + text);
		} catch (e) {
		}
		if (uuid && nodes[uuid]) {
			showFocus(uuid, true);
			sentFocus = uuid;
			setRequalityFocus(uuid);
		} else if (uuid) {
			openEditorForNode(uuid);
		}
		return false;
	};
	return a;
}

function nameOrId(node) {
	var n = attr(node, '_name');
	if (n && n.newvalue !== null && n.newvalue !== undefined && n.newvalue !== '')
		return '' + n.newvalue;
	return node.id;
}

/** The value a field holds now, in the form it is sent to Java (null: not a text field). */
function fieldValue(f) {
	var edit = f.getAttribute('data-edit');
	if (edit == 'input')
		return f.value;
	if (edit == 'html')
		return f.innerHTML;
	if (edit == 'text')
		return f.textContent;
	return null;
}

function setFieldValue(f, v) {
	var edit = f.getAttribute('data-edit');
	if (edit == 'input')
		f.value = v;
	else if (edit == 'html')
		f.innerHTML = v;
	else if (edit == 'text')
		f.textContent = v;
}

function isEditable(f) {
	return f && f.getAttribute && f.getAttribute('data-editable') == 'true';
}

/** Puts the node's current values into its fields, except the field being edited. */
function updateNode(uuid) {
	var node = nodes[uuid];
	var ne = nodeElement(uuid);
	if (!node || !ne)
		return;
	var ro = isReadOnly(node);
	var type = nodeType(node);
	var active = document.activeElement;
	var fs = ne.querySelector('.nhead').querySelectorAll('.f');
	var hasName = false;
	for (var i = 0; i < fs.length; i++) {
		if (fs[i].getAttribute('data-key') == '_name')
			hasName = true;
	}
	// a name that appeared or went away changes the head: draw it anew
	if (EDITOR_LAYOUT != 'module' && type != 'Requirement' && hasName != (attr(node, '_name') != null)) {
		var nn = drawNode(node, parseInt(ne.getAttribute('data-depth'), 10));
		ne.replaceChild(nn.querySelector('.nhead'), ne.querySelector('.nhead'));
	}
	// what may be added or deleted changes with the children
	var head = ne.querySelector('.nhead');
	var na = head.querySelector('.nactions');
	if (!(active && na.contains(active)))
		head.replaceChild(actions(node, type, ro), na);
	var all = ne.querySelectorAll('.f');
	for (var j = 0; j < all.length; j++) {
		var f = all[j];
		if (f.getAttribute('data-uuid') != uuid || f.parentNode.tagName == 'TD')
			continue;
		if (f === active)
			continue;
		var nf = field(node, f.getAttribute('data-key'), f.getAttribute('data-type'), ro, f.tagName.toLowerCase());
		f.parentNode.replaceChild(nf, f);
	}
	// the table of attributes is drawn anew unless one of its fields is being edited
	var table = ne.querySelector('.nattrs');
	if (!(active && table.contains(active)))
		fillAttributes(node, table, ro);
	updateState(node, ne);
}

/** Reloads one node's JSON and shows its values. */
function reloadNode(uuid) {
	if (!nodes[uuid])
		return;
	var n = parseNode(loadNodeByUUID(uuid));
	if (!n)
		return;
	nodes[uuid] = n;
	updateNode(uuid);
}

/** Reloads a node and puts its children in the order Java gives, drawing new ones. */
function refreshChildren(uuid) {
	if (!nodes[uuid] || !nodeElement(uuid))
		return;
	reloadNode(uuid);
	var node = nodes[uuid];
	var ce = childrenElement(uuid);
	var want = node.children || [];
	var depth = parseInt(nodeElement(uuid).getAttribute('data-depth'), 10) + 1;
	// children that left this node
	var have = [];
	for (var c = ce.firstChild; c; c = c.nextSibling)
		have.push(c);
	for (var i = 0; i < have.length; i++) {
		if (want.indexOf(have[i].getAttribute('data-uuid')) < 0)
			ce.removeChild(have[i]);
	}
	var current = [];
	for (var c2 = ce.firstChild; c2; c2 = c2.nextSibling)
		current.push(c2.getAttribute('data-uuid'));
	if (current.join(',') == want.join(','))
		return;
	for (var k = 0; k < want.length; k++) {
		var ne = nodeElement(want[k]);
		if (!ne || ne.parentNode !== ce) {
			// new here (created or moved in): draw its subtree
			if (ne)
				ne.parentNode.removeChild(ne);
			loadTree(want[k]);
			ne = drawTree(want[k], depth);
			if (!ne)
				continue;
		}
		if (ce.childNodes[k] !== ne)
			ce.insertBefore(ne, ce.childNodes[k] || null);
	}
}

function removeNodeElement(uuid) {
	var ne = nodeElement(uuid);
	if (ne)
		ne.parentNode.removeChild(ne);
	delete nodes[uuid];
}

/** ModuleEditor: header nodes are numbered 1, 1.1, 1.2... by their place among header siblings. */
function numberHeaders() {
	if (EDITOR_LAYOUT != 'module')
		return;
	var root = nodeElement(rootUUID);
	if (!root)
		return;
	numberChildren(root, '');
}

function numberChildren(ne, prefix) {
	var ce = ne.querySelector('.nchildren');
	for (var c = ce.firstChild; c; c = c.nextSibling) {
		var uuid = c.getAttribute('data-uuid');
		var num = '';
		try {
			if (isNodeHeader(uuid))
				num = prefix + getChildNumber(uuid);
		} catch (e) {
		}
		c.querySelector('.nnum').textContent = num;
		numberChildren(c, num ? num + '.' : prefix);
	}
}

// ------------------------------------------------------------------ editing

/** Sends an edited field to Java when its value differs from what it showed. */
function commitField(f) {
	if (!isEditable(f))
		return;
	var v = fieldValue(f);
	if (v === f.origValue)
		return;
	var uuid = f.getAttribute('data-uuid');
	var key = f.getAttribute('data-key');
	var node = nodes[uuid];
	f.origValue = v;
	trace('commit ' + uuid + ' ' + key);
	var res;
	if (key == '_id') {
		res = changeNodeId(uuid, v);
	} else if (key == '_name' && EDITOR_LAYOUT != 'module' && nodeType(node) == 'Requirement') {
		res = changeNodeName(uuid, v);
	} else {
		res = changeNodeAttr(uuid, key, v);
	}
	// a one-line field shows what was stored (trimmed, or the old value when Java refused it)
	if (res === false || f.getAttribute('data-edit') != 'html') {
		var n = parseNode(loadNodeByUUID(uuid));
		if (n)
			nodes[uuid] = n;
		var stored = fieldValue(field(nodes[uuid], key, f.getAttribute('data-type'), false, f.tagName.toLowerCase()));
		if (stored !== v)
			setFieldValue(f, stored);
		f.origValue = stored;
	}
}

function addChild(uuid, type) {
	saveEditor();
	var nu = createNode(uuid, type, '');
	if (nu) {
		refreshChildren(uuid);
		numberHeaders();
		showFocus(nu, true);
		sentFocus = nu;
		setRequalityFocus(nu);
	}
}

/** Tells Java the node the user works on (the workbench selection follows it). */
function selectNode(e) {
	var ne = e.target.closest ? e.target.closest('.node') : null;
	if (!ne)
		return;
	var uuid = ne.getAttribute('data-uuid');
	if (uuid != focusedUUID)
		showFocus(uuid, false);
	if (uuid != sentFocus) {
		sentFocus = uuid;
		setRequalityFocus(uuid);
	}
}

function onFocusIn(e) {
	selectNode(e);
}

function onFocusOut(e) {
	if (isEditable(e.target))
		commitField(e.target);
}

function onKeyDown(e) {
	// Ctrl+S commits the field being edited
	if ((e.ctrlKey || e.metaKey) && (e.key == 's' || e.keyCode == 83)) {
		saveEditor();
		e.preventDefault();
		return;
	}
	// Enter leaves a one-line field, which commits it
	var t = e.target;
	if (e.keyCode == 13 && isEditable(t) && t.getAttribute('data-edit') != 'html') {
		e.preventDefault();
		commitField(t);
	}
	// Escape puts the value back
	if (e.keyCode == 27 && isEditable(t))
		setFieldValue(t, t.origValue);
}

function onClick(e) {
	selectNode(e);
}

/** Marks the node the editor selection is on, and scrolls to it when asked. */
function showFocus(uuid, scroll) {
	var old = focusedUUID ? nodeElement(focusedUUID) : null;
	if (old)
		old.className = old.className.replace(' focused', '');
	focusedUUID = uuid || null;
	var ne = uuid ? nodeElement(uuid) : null;
	if (ne) {
		ne.className += ' focused';
		if (scroll)
			ne.scrollIntoView();
	}
}

// ------------------------------------------------------------------ called by Java

/** JSEditor.oldRefresh: the node changed; show it anew. */
function onChangeNode(uuid) {
	if (!started)
		return;
	refreshChildren(uuid);
	numberHeaders();
}

/**
 * Tree events (JSEditor.guiTreeChangeListener), a JSON array, nested arrays allowed, of objects
 * {"op": "changeAttributes"|"created"|"deleted"|"moved"|"updateChildrenOrder"|"versionChanged",
 * "node": uuid, "parent": uuid, "oldparent": uuid, "values": [...]} or of arrays
 * [op, node, values].
 */
function onEvents(json) {
	if (!started)
		return;
	var evs = [];
	collectEvents(JSON.parse(json), evs);
	var structure = false;
	for (var i = 0; i < evs.length; i++) {
		var ev = evs[i];
		trace('event ' + ev.op + ' ' + ev.node);
		if (ev.op == 'changeAttributes' || ev.op == 'versionChanged') {
			reloadNode(ev.node);
		} else if (ev.op == 'created' || ev.op == 'updateChildrenOrder') {
			refreshChildren(ev.op == 'created' ? ev.parent : ev.node);
			structure = true;
		} else if (ev.op == 'moved') {
			if (ev.oldparent)
				refreshChildren(ev.oldparent);
			if (ev.parent)
				refreshChildren(ev.parent);
			if (!nodes[ev.parent])
				removeNodeElement(ev.node);
			structure = true;
		} else if (ev.op == 'deleted') {
			removeNodeElement(ev.node);
			if (ev.parent)
				refreshChildren(ev.parent);
			structure = true;
		}
	}
	if (structure)
		numberHeaders();
}

function collectEvents(data, out) {
	if (data instanceof Array) {
		if (data.length > 1 && typeof data[0] == 'string') {
			out.push({'op': data[0], 'node': data[1], 'values': data[2]});
			return;
		}
		for (var i = 0; i < data.length; i++)
			collectEvents(data[i], out);
	} else if (data && data.op) {
		out.push(data);
	}
}

/** JSEditor.setUniEditorFocus: the editor selection moved to uuid (none: cleared). */
function onChangeFocus(uuid) {
	sentFocus = null;
	if (!started || (uuid && !nodeElement(uuid))) {
		pendingFocus = uuid || null;
		return;
	}
	showFocus(uuid, true);
}

/** Commits the field being edited (JSEditor calls it when another part gets active). */
function saveEditor() {
	var f = document.activeElement;
	if (isEditable(f))
		commitField(f);
}

/** A test purpose shown by test steps here changed: show the steps anew. */
function testStepUpdate(uuid) {
	for (var u in nodes) {
		if (nodeType(nodes[u]) == 'TestStep')
			reloadNode(u);
	}
}

function findText(text, caseSensitive, backwards, wrapAround) {
	return window.find(text, caseSensitive, backwards, wrapAround) ? true : false;
}

function getSelectionText() {
	var f = document.activeElement;
	if (f && f.tagName == 'INPUT' && f.type == 'text')
		return f.value.substring(f.selectionStart, f.selectionEnd);
	return window.getSelection ? '' + window.getSelection() : '';
}

document.addEventListener('focusin', onFocusIn, true);
document.addEventListener('focusout', onFocusOut, true);
document.addEventListener('keydown', onKeyDown, true);
document.addEventListener('click', onClick, false);
window.addEventListener('load', start, false);
