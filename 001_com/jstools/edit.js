/*
 * Page script of the document browser (ReqDocBrowser in the ReqMarker editor). ReqDocBrowser
 * injects it, with jquery/jquery.js, edit.css and blackbird, into a Document's XHTML once the page
 * has loaded.
 *
 * Marks in the text: a location is a set of spans <span class="requality_text id_ID">, the first
 * one holding the anchor <a name="ID" id="id_ID" class="requality_id"/> (ID is the Location's UUID).
 * The classes requality_link (every mark) and requality_active (the active location) are added here
 * for display only and are left out of serializeDocument().
 *
 * Java functions the page calls (BrowserFunctions): reportDocumentLoaded(), printToConsole(text),
 * onSelectedLocationChangeByClick(), tryOpenInEditor(href).
 * Functions Java calls: see the section "called by Java" below.
 */

var REQ_TEXT = 'requality_text';
var REQ_ANCHOR = 'requality_id';
var ID_PREFIX = 'id_';
var LINK_CLASS = 'requality_link';
var ACTIVE_CLASS = 'requality_active';
// elements ReqDocBrowser.injectScripts adds to the head, and the blackbird console
var INJECTED_IDS = ['jquery_js', 'edit_js', 'edit_css', 'blackbird_js', 'blackbird_css', 'blackbird'];

// id of the active location (clicked, or activated by Java), or null
var activeLocationId = null;
// marks taken out of the page, by location id, so that undo/redo can put them back
var removedMarks = {};

// ------------------------------------------------------------------ helpers

function trace(text) {
	if (window.log && log.debug)
		log.debug(text);
	if (typeof printToConsole === 'function')
		printToConsole('' + text);
}

function hasClass(el, cls) {
	return el.nodeType === 1 && (' ' + (el.getAttribute('class') || '') + ' ').replace(/\s+/g, ' ').indexOf(' ' + cls + ' ') > -1;
}

function addClass(el, cls) {
	if (!hasClass(el, cls))
		el.setAttribute('class', ((el.getAttribute('class') || '') + ' ' + cls).replace(/^\s+/, ''));
}

function removeClass(el, cls) {
	if (!hasClass(el, cls))
		return;
	var rest = (' ' + el.getAttribute('class') + ' ').replace(/\s+/g, ' ').replace(' ' + cls + ' ', ' ').replace(/^\s+|\s+$/g, '');
	if (rest)
		el.setAttribute('class', rest);
	else
		el.removeAttribute('class');
}

/** The location id a mark span carries, otherwise null. */
function markId(el) {
	if (el.nodeType !== 1 || el.localName !== 'span' || !hasClass(el, REQ_TEXT))
		return null;
	var classes = el.getAttribute('class').split(/\s+/);
	for (var i = 0; i < classes.length; i++) {
		if (classes[i].indexOf(ID_PREFIX) === 0)
			return classes[i].substring(ID_PREFIX.length);
	}
	return null;
}

/** All mark spans of the page, or those of one location, in document order. */
function markSpans(id) {
	var result = [];
	var spans = document.getElementsByTagName('span');
	for (var i = 0; i < spans.length; i++) {
		var mid = markId(spans[i]);
		if (mid !== null && (id === undefined || mid === id))
			result.push(spans[i]);
	}
	return result;
}

/** The anchors of one location. */
function markAnchors(id) {
	var result = [];
	var anchors = document.getElementsByTagName('a');
	for (var i = 0; i < anchors.length; i++) {
		if (hasClass(anchors[i], REQ_ANCHOR) && anchors[i].getAttribute('name') === id)
			result.push(anchors[i]);
	}
	return result;
}

/** The id of the innermost location around node, otherwise null. */
function locationAround(node) {
	for (var n = node; n && n !== document; n = n.parentNode) {
		var id = markId(n);
		if (id !== null)
			return id;
	}
	return null;
}

function isInjected(node) {
	for (var n = node; n && n !== document; n = n.parentNode) {
		if (n.nodeType === 1 && INJECTED_IDS.indexOf(n.getAttribute('id')) > -1)
			return true;
	}
	return false;
}

/** The non-empty selection range inside the document text, otherwise null. */
function selectedRange() {
	var sel = window.getSelection();
	if (!sel || sel.rangeCount === 0 || sel.isCollapsed)
		return null;
	var range = sel.getRangeAt(0);
	if (!document.body || !document.body.contains(range.commonAncestorContainer) || isInjected(range.commonAncestorContainer))
		return null;
	return range;
}

/** True when the range takes in some of the element's text (not just a boundary of it). */
function coversText(range, el) {
	var r = document.createRange();
	r.selectNodeContents(el);
	if (range.compareBoundaryPoints(Range.START_TO_START, r) > 0)
		r.setStart(range.startContainer, range.startOffset);
	if (range.compareBoundaryPoints(Range.END_TO_END, r) < 0)
		r.setEnd(range.endContainer, range.endOffset);
	return r.toString() !== '';
}

/**
 * The location whose text the range takes in: the innermost one it starts in, otherwise the first
 * one; null when none.
 */
function locationInRange(range) {
	var spans = markSpans();
	var found = null;
	for (var i = 0; i < spans.length; i++) {
		if (!coversText(range, spans[i]))
			continue;
		if (spans[i].contains(range.startContainer) || found === null)
			found = markId(spans[i]);
	}
	return found;
}

/** The text nodes the range covers, split at its ends; blank ones and script/style text left out. */
function textNodesIn(range) {
	var root = range.commonAncestorContainer;
	var nodes = [];
	if (root.nodeType === 3) {
		nodes.push(root);
	} else {
		var walker = document.createTreeWalker(root, NodeFilter.SHOW_TEXT, null, false);
		while (walker.nextNode()) {
			if (range.intersectsNode(walker.currentNode))
				nodes.push(walker.currentNode);
		}
	}
	var startContainer = range.startContainer, startOffset = range.startOffset;
	var endContainer = range.endContainer, endOffset = range.endOffset;
	var result = [];
	for (var i = 0; i < nodes.length; i++) {
		var t = nodes[i];
		var parentName = t.parentNode.localName;
		if (parentName === 'script' || parentName === 'style' || isInjected(t))
			continue;
		if (t === endContainer && endOffset < t.length)
			t.splitText(endOffset);
		if (t === startContainer && startOffset > 0) {
			if (startOffset >= t.length)
				continue;
			t = t.splitText(startOffset);
		}
		if (/^\s*$/.test(t.data))
			continue;
		result.push(t);
	}
	return result;
}

/** XML text of a node list, without the XHTML namespace declarations the serializer adds. */
function serializeNodes(nodes) {
	var s = new XMLSerializer();
	var text = '';
	for (var i = 0; i < nodes.length; i++)
		text += s.serializeToString(nodes[i]);
	return text.replace(/ xmlns="http:\/\/www\.w3\.org\/1999\/xhtml"/g, '');
}

/** Takes the location marks out of a copied subtree: spans are unwrapped and anchors dropped. */
function stripMarks(root) {
	var els = root.querySelectorAll('span, a');
	for (var i = 0; i < els.length; i++) {
		var el = els[i];
		if (markId(el) !== null) {
			while (el.firstChild)
				el.parentNode.insertBefore(el.firstChild, el);
			el.parentNode.removeChild(el);
		} else if (el.localName === 'a' && hasClass(el, REQ_ANCHOR)) {
			el.parentNode.removeChild(el);
		}
	}
}

/**
 * Takes the marks of a location out of the page and keeps them in removedMarks. Returns false when
 * the page shows no mark of it.
 */
function unmarkLocation(id) {
	var els = markSpans(id).concat(markAnchors(id));
	if (els.length === 0)
		return false;
	var records = [];
	for (var i = 0; i < els.length; i++) {
		var el = els[i];
		var parent = el.parentNode;
		var record = { el: el, parent: parent, first: el.firstChild, last: el.lastChild };
		while (el.firstChild)
			parent.insertBefore(el.firstChild, el);
		record.next = el.nextSibling;
		parent.removeChild(el);
		records.push(record);
	}
	removedMarks[id] = records;
	if (activeLocationId === id)
		activeLocationId = null;
	return true;
}

/** Puts back the marks unmarkLocation took out. Returns false when none are kept. */
function remarkLocation(id) {
	var records = removedMarks[id];
	if (!records)
		return false;
	for (var i = records.length - 1; i >= 0; i--) {
		var r = records[i];
		if (r.first) {
			r.parent.insertBefore(r.el, r.first);
			var n = r.first;
			while (n) {
				var next = n === r.last ? null : n.nextSibling;
				r.el.appendChild(n);
				n = next;
			}
		} else {
			r.parent.insertBefore(r.el, r.next);
		}
	}
	delete removedMarks[id];
	addLocationLinks();
	return true;
}

function toAction(data) {
	return typeof data === 'string' ? JSON.parse(data) : data;
}

function scrollToElement(el) {
	var rect = el.getBoundingClientRect();
	if (rect.top < 0 || rect.bottom > window.innerHeight)
		window.scrollTo(0, window.pageYOffset + rect.top - window.innerHeight / 2);
}

// ------------------------------------------------------------------ called by Java

/** True when text of the document is selected, so a new location can be made of it. */
function isSelectable() {
	var range = selectedRange();
	return range !== null && range.toString().replace(/\s+/g, '') !== '';
}

/** True when the selection or the active location names a location. */
function isRemovable() {
	return getSelectedLocation() !== null;
}

/** Id of the location in the selected text or, with no text selected, of the active one. */
function getSelectedLocation() {
	var range = selectedRange();
	if (range !== null)
		return locationInRange(range);
	return activeLocationId;
}

/** The id the marks carry, the Location's UUID. */
function getSelectedLocationUUID() {
	return getSelectedLocation();
}

function getSelectionText() {
	var sel = window.getSelection();
	return sel ? sel.toString() : null;
}

/**
 * Marks the selected text as location id: each text node it covers is wrapped in a span, the first
 * span gets the anchor. Returns [description, undo data] or null when no text is selected. The
 * description is the selected markup without marks; the undo data goes to undoAction/redoAction.
 */
function createLocation(id) {
	var range = selectedRange();
	if (range === null)
		return null;
	var copy = document.createElement('div');
	copy.appendChild(range.cloneContents());
	stripMarks(copy);
	var description = serializeNodes(copy.childNodes);

	var texts = textNodesIn(range);
	if (texts.length === 0)
		return null;
	for (var i = 0; i < texts.length; i++) {
		var span = document.createElement('span');
		span.setAttribute('class', REQ_TEXT + ' ' + ID_PREFIX + id + ' ' + LINK_CLASS);
		texts[i].parentNode.insertBefore(span, texts[i]);
		if (i === 0) {
			var a = document.createElement('a');
			a.setAttribute('name', id);
			a.setAttribute('id', ID_PREFIX + id);
			a.setAttribute('class', REQ_ANCHOR);
			span.appendChild(a);
		}
		span.appendChild(texts[i]);
	}
	window.getSelection().removeAllRanges();
	activateLocation(id, false);
	trace('location ' + id + ' created');
	return [description, JSON.stringify({ action: 'addLocation', id: id })];
}

/** Takes the marks of the given locations out of the page. */
function removeLocation(ids) {
	for (var i = 0; i < ids.length; i++)
		unmarkLocation(ids[i]);
	return JSON.stringify({ action: 'removeLocation', ids: ids });
}

/** Highlights the location id ('' clears it) and, with scroll, brings it into view. */
function activateLocation(id, scroll) {
	var old = document.querySelectorAll('.' + ACTIVE_CLASS);
	for (var i = 0; i < old.length; i++)
		removeClass(old[i], ACTIVE_CLASS);
	activeLocationId = id ? id : null;
	if (!activeLocationId)
		return;
	var spans = markSpans(activeLocationId);
	for (var j = 0; j < spans.length; j++)
		addClass(spans[j], ACTIVE_CLASS);
	if (scroll && spans.length > 0)
		scrollToElement(spans[0]);
}

function activateSelectedLocation() {
	var range = selectedRange();
	activateLocation(range !== null ? locationInRange(range) : activeLocationId, true);
}

/** Selects the text of the active location. */
function selectNode() {
	var spans = activeLocationId ? markSpans(activeLocationId) : [];
	if (spans.length === 0)
		return;
	var range = document.createRange();
	range.setStartBefore(spans[0]);
	range.setEndAfter(spans[spans.length - 1]);
	var sel = window.getSelection();
	sel.removeAllRanges();
	sel.addRange(range);
}

function getBrowserInfo() {
	return navigator.userAgent + (window.jQuery ? '; jQuery ' + jQuery.fn.jquery : '');
}

function findText(text, caseSensitive, backwards, wrapAround) {
	return !!window.find(text, caseSensitive, backwards, wrapAround, false, false, false);
}

/** Drops the display class of every mark. */
function removeAllLinks() {
	var links = document.querySelectorAll('.' + LINK_CLASS);
	for (var i = 0; i < links.length; i++)
		removeClass(links[i], LINK_CLASS);
}

/** Gives every mark the display class, and the active location its highlight. */
function addLocationLinks() {
	var spans = markSpans();
	for (var i = 0; i < spans.length; i++) {
		addClass(spans[i], LINK_CLASS);
		if (markId(spans[i]) === activeLocationId)
			addClass(spans[i], ACTIVE_CLASS);
	}
}

/** The document text to store: XHTML without the injected elements and display classes. */
function serializeDocument() {
	var root = document.documentElement.cloneNode(true);
	for (var i = 0; i < INJECTED_IDS.length; i++) {
		var el = root.querySelector('[id="' + INJECTED_IDS[i] + '"]');
		if (el)
			el.parentNode.removeChild(el);
	}
	var shown = root.querySelectorAll('.' + LINK_CLASS + ', .' + ACTIVE_CLASS);
	for (var j = 0; j < shown.length; j++) {
		removeClass(shown[j], LINK_CLASS);
		removeClass(shown[j], ACTIVE_CLASS);
	}
	return xmlHeader() + new XMLSerializer().serializeToString(root);
}

/** The page as it is shown, with the injected scripts (Export Page...). */
function serializeDocumentRaw() {
	return xmlHeader() + new XMLSerializer().serializeToString(document.documentElement);
}

function xmlHeader() {
	var header = '<?xml version="1.0" encoding="UTF-8"?>\n';
	if (document.doctype)
		header += new XMLSerializer().serializeToString(document.doctype) + '\n';
	return header;
}

/**
 * Undoes a change to the marks: {"action":"addLocation","id":ID} from createLocation, or
 * {"action":"removeLocation","ids":[...]} from removeLocation and Document.removeLocationRegions.
 */
function undoAction(data) {
	var action = toAction(data);
	if (action.action === 'addLocation') {
		unmarkLocation(action.id);
	} else if (action.action === 'removeLocation') {
		for (var i = 0; i < action.ids.length; i++)
			remarkLocation(action.ids[i]);
	}
	return true;
}

/** Does a change to the marks again; a change the page already shows is left as it is. */
function redoAction(data) {
	var action = toAction(data);
	if (action.action === 'addLocation') {
		if (markSpans(action.id).length === 0)
			remarkLocation(action.id);
	} else if (action.action === 'removeLocation') {
		for (var i = 0; i < action.ids.length; i++)
			unmarkLocation(action.ids[i]);
	}
	return true;
}

// ------------------------------------------------------------------ page events

function onMouseDown(e) {
	if (isInjected(e.target))
		return;
	activateLocation(locationAround(e.target), false);
	// A right click keeps the selected text for the context menu: WebKit would otherwise move the
	// caret to the pointer, which after a drag often stands just past the selection.
	if (e.button === 2 && selectedRange() !== null)
		e.preventDefault();
}

function onMouseUp(e) {
	if (e.button !== 0 || isInjected(e.target))
		return;
	if (typeof onSelectedLocationChangeByClick === 'function')
		setTimeout(function() { onSelectedLocationChangeByClick(); }, 0);
}

/** Links: a fragment scrolls the page, any other target is opened by the editor. */
function onClick(e) {
	var a = e.target;
	while (a && a !== document && !(a.localName === 'a' && a.getAttribute('href')))
		a = a.parentNode;
	if (!a || a === document)
		return;
	var href = a.getAttribute('href');
	if (href.charAt(0) === '#') {
		var name = href.substring(1);
		var target = document.getElementById(name) || document.querySelector('[name="' + name + '"]');
		if (target)
			target.scrollIntoView();
		e.preventDefault();
	} else if (typeof tryOpenInEditor === 'function') {
		e.preventDefault();
		if (!tryOpenInEditor(href))
			trace('no node for link ' + href);
	}
}

function onError(message, source, line) {
	trace('script error: ' + message + ' (' + source + ':' + line + ')');
}

// ------------------------------------------------------------------ start

var startTries = 0;

/** Waits for jQuery (Java scrolls with it), then tells Java the page is ready. */
function start() {
	if (!window.jQuery && startTries++ < 250) {
		setTimeout(start, 20);
		return;
	}
	window.onerror = onError;
	document.addEventListener('mousedown', onMouseDown, true);
	document.addEventListener('mouseup', onMouseUp, false);
	document.addEventListener('click', onClick, false);
	addLocationLinks();
	if (typeof reportDocumentLoaded === 'function')
		reportDocumentLoaded();
}

start();
