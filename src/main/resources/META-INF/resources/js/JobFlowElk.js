// Job flow graph: draws as SVG the nodes and edges the server lays out, and reports node sizes,
// node clicks and viewport changes back through container.$server.handleEvent(event, params).
class BCjobFlowElk {

  constructor(containerId) {
    this.container = document.getElementById(containerId);
    this.svg = this.create('svg', this.container, 'bc-flow');
    this.view = this.create('g', this.svg);
    this.edgeLayer = this.create('g', this.view);
    this.nodeLayer = this.create('g', this.view);
    this.elements = {};
    this.selected = '';
    this.scale = 1;
    this.dx = 0;
    this.dy = 0;
    this.svg.addEventListener('wheel', e => {
      e.preventDefault();
      this.scale *= e.deltaY < 0 ? 1.1 : 1 / 1.1;
      this.moved();
    });
    this.svg.addEventListener('mousedown', e => {
      let x = e.clientX, y = e.clientY;
      const move = m => {
        this.dx += m.clientX - x;
        this.dy += m.clientY - y;
        x = m.clientX;
        y = m.clientY;
        this.moved();
      };
      const up = () => {
        document.removeEventListener('mousemove', move);
        document.removeEventListener('mouseup', up);
      };
      document.addEventListener('mousemove', move);
      document.addEventListener('mouseup', up);
    });
  }

  create(tag, parent, className) {
    const el = document.createElementNS('http://www.w3.org/2000/svg', tag);
    if (className) {
      el.setAttribute('class', className);
    }
    parent.appendChild(el);
    return el;
  }

  send(event, params) {
    this.container.$server.handleEvent(event, params);
  }

  moved() {
    this.view.setAttribute('transform', `translate(${this.dx} ${this.dy}) scale(${this.scale})`);
    this.send('viewport', {resized: this.scale !== 1 || this.dx !== 0 || this.dy !== 0});
  }

  // Draws the nodes unplaced, so their sizes can be measured and sent for the layout.
  createNetwork(nodes) {
    this.edgeLayer.replaceChildren();
    this.nodeLayer.replaceChildren();
    this.elements = {};
    const created = nodes.map(node => {
      const g = this.create('g', this.nodeLayer);
      g.addEventListener('click', () => this.send('node', {selected: node.id}));
      this.create('rect', g);
      this.create('title', g);
      const text = this.create('text', g);
      text.textContent = node.label;
      this.elements[node.id] = g;
      this.updateNodeStatus(node);
      const width = (text.getComputedTextLength() || 7 * node.label.length) + 20;
      return {id: node.id, width: width, height: 30};
    });
    this.send('node', {created: created});
  }

  layoutNetwork(nodes, edges) {
    nodes.forEach(node => {
      const g = this.elements[node.id];
      if (g) {
        g.setAttribute('transform', `translate(${node.x} ${node.y})`);
        const rect = g.querySelector('rect');
        rect.setAttribute('width', node.width);
        rect.setAttribute('height', node.height);
        rect.setAttribute('rx', 4);
        const text = g.querySelector('text');
        text.setAttribute('x', 10);
        text.setAttribute('y', node.height / 2);
        text.setAttribute('dominant-baseline', 'central');
        this.updateNodeStatus(node);
      }
    });
    this.edgeLayer.replaceChildren();
    edges.forEach(edge => {
      const g = this.create('g', this.edgeLayer, `bc-flow-edge bc-${edge.type}`);
      this.create('path', g).setAttribute('d', edge.path);
      if (edge.arrow) {
        this.create('path', g).setAttribute('d', edge.arrow);
      }
      this.elements[edge.id] = g;
    });
    this.selectNode(this.selected);
  }

  // A new last runtime of a drawn node makes the layout stale, so the server offers a refresh.
  updateNodeStatus(node) {
    const g = this.elements[node.id];
    if (g) {
      if (g.runtime !== undefined && g.runtime !== node.runtime) {
        this.send('network', {stale: true});
      }
      g.runtime = node.runtime;
      const state = node.isActive ? 'active' : node.result;
      g.setAttribute('class', `bc-flow-node bc-state-${state} bc-mode-${node.mode}`
        + (node.exists ? '' : ' bc-missing') + (node.id === this.selected ? ' bc-selected' : ''));
      g.querySelector('title').textContent = node.title;
      if (node.runtimeScale !== undefined) {
        g.querySelector('rect').setAttribute('stroke-width', 1 + node.runtimeScale);
      }
    }
  }

  selectNode(id) {
    const last = this.elements[this.selected];
    if (last) {
      last.classList.remove('bc-selected');
    }
    this.selected = id;
    const g = this.elements[id];
    if (g) {
      g.classList.add('bc-selected');
    }
  }

  deleteElements(ids) {
    ids.forEach(id => {
      if (this.elements[id]) {
        this.elements[id].remove();
        delete this.elements[id];
      }
    });
  }

  resetViewport() {
    this.scale = 1;
    this.dx = 0;
    this.dy = 0;
    this.view.removeAttribute('transform');
  }
}
