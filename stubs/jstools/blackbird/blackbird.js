/*
 * Stand-in for Blackbird, the JavaScript logging console (G Scott Olson, MIT licence) that the
 * document browser (ReqDocBrowser) injects as jstools/blackbird/blackbird.js. Blackbird is served by
 * no package registry the build can reach (Maven Central, npm), so this small replacement gives the
 * page script (edit.js) what it uses of it: the global "log" with debug(text), and the console
 * itself, a <div id="blackbird"> added to the page when first shown, shown and hidden with F2
 * (log.toggle()). The build copies this folder to jstools/blackbird in the bundle.
 */
var log = (function() {
	var messages = [];
	var box = null;
	var list = null;

	function addItem(text) {
		var li = document.createElement('li');
		li.appendChild(document.createTextNode(text));
		list.appendChild(li);
	}

	var api = {
		debug: function(text) {
			messages.push('' + text);
			if (list !== null)
				addItem('' + text);
		},
		toggle: function() {
			if (box === null) {
				box = document.createElement('div');
				box.setAttribute('id', 'blackbird');
				list = document.createElement('ol');
				box.appendChild(list);
				document.body.appendChild(box);
				for (var i = 0; i < messages.length; i++)
					addItem(messages[i]);
			} else {
				box.style.display = box.style.display === 'none' ? 'block' : 'none';
			}
		}
	};

	document.addEventListener('keyup', function(e) {
		if (e.keyCode === 113)
			api.toggle();
	}, false);
	return api;
})();
