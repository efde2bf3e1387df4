// Page side of PortalPdfPreview's channel. The app replaces __REVIZE_PDF_CHANNEL__ with a random
// id, injects this script, then posts a message with that id carrying one end of a message
// channel. Clicks on same-origin PDF links are then sent through that port instead of being
// followed: "start:<size>" for a preview, or "download:<size>:<name>" for a link with a download
// attribute, then "data:<base64>" chunks of at most 49152 bytes, then "end"; "error" if the file
// cannot be read.
(() => {
  const channel = '__REVIZE_PDF_CHANNEL__';
  const chunkSize = 49152;
  const connect = event => {
    if (event.data !== channel || !event.ports || !event.ports[0]) return;
    window.removeEventListener('message', connect);
    const port = event.ports[0];
    document.addEventListener('click', async click => {
      const link = click.target instanceof Element ? click.target.closest('a[href]') : null;
      if (!link) return;
      const url = new URL(link.href, location.href);
      if (url.origin !== location.origin || !/\.pdf$/i.test(url.pathname)) return;
      click.preventDefault();
      try {
        const response = await fetch(url, {credentials: 'same-origin'});
        if (!response.ok) throw new Error('HTTP ' + response.status);
        const bytes = new Uint8Array(await response.arrayBuffer());
        const name = link.getAttribute('download') || decodeURIComponent(url.pathname.split('/').pop());
        port.postMessage(link.hasAttribute('download') ? 'download:' + bytes.length + ':' + name : 'start:' + bytes.length);
        for (let offset = 0; offset < bytes.length; offset += chunkSize) {
          let binary = '';
          for (const byte of bytes.subarray(offset, offset + chunkSize)) binary += String.fromCharCode(byte);
          port.postMessage('data:' + btoa(binary));
        }
        port.postMessage('end');
      } catch (error) {
        port.postMessage('error');
      }
    }, true);
  };
  window.addEventListener('message', connect);
})();
