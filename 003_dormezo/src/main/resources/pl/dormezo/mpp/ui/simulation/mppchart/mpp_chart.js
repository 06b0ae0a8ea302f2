/*
 * Browser side of MppChart (an AbstractJavaScriptComponent), drawing with Chart.js 2
 * (Chart.min.js, loaded before this file).
 *
 * State (MppChartState): type is the Chart.js chart type ("line" or "bar"), mppId the id given to
 * the canvas, parentId the id of the layout whose size the chart takes.
 * Functions the server calls:
 *   clear()                 - removes the drawn chart;
 *   readDataAndDraw(series) - series is MppChartData as JSON:
 *                             {labels: [..], datasets: [{name, color, values: [..]}, ..]};
 *   resizeFromServer()      - fits the chart to its parent again (after a split panel moved).
 */
window.pl_dormezo_mpp_ui_simulation_mppchart_MppChart = function () {
    var connector = this;
    var element = connector.getElement();
    var canvas = document.createElement('canvas');
    var chart = null;

    element.style.position = 'relative';
    element.appendChild(canvas);

    function parentElement() {
        var parentId = connector.getState().parentId;
        return (parentId && document.getElementById(parentId)) || element.parentNode;
    }

    /* Gives the component the inner size of its parent layout; Chart.js follows its container. */
    function fitToParent() {
        var parent = parentElement();
        if (!parent) {
            return false;
        }
        var style = window.getComputedStyle(parent);
        var width = parent.clientWidth - parseFloat(style.paddingLeft) - parseFloat(style.paddingRight);
        var height = parent.clientHeight - parseFloat(style.paddingTop) - parseFloat(style.paddingBottom);
        if (width <= 0 || height <= 0) {
            return false;
        }
        element.style.width = width + 'px';
        element.style.height = height + 'px';
        if (chart) {
            chart.resize();
        }
        return true;
    }

    function destroyChart() {
        if (chart) {
            chart.destroy();
            chart = null;
        }
    }

    function toNumber(value) {
        return value === null || value === undefined ? null : parseFloat(value);
    }

    function toChartData(series) {
        var type = connector.getState().type || 'line';
        return {
            labels: series.labels || [],
            datasets: (series.datasets || []).map(function (dataset) {
                return {
                    label: dataset.name,
                    data: (dataset.values || []).map(toNumber),
                    borderColor: dataset.color,
                    backgroundColor: dataset.color,
                    borderWidth: type === 'line' ? 2 : 1,
                    fill: false,
                    lineTension: 0
                };
            })
        };
    }

    connector.onStateChange = function () {
        var mppId = connector.getState().mppId;
        if (mppId) {
            canvas.id = mppId;
        }
    };

    connector.clear = function () {
        destroyChart();
        canvas.getContext('2d').clearRect(0, 0, canvas.width, canvas.height);
    };

    connector.readDataAndDraw = function (series) {
        var data = typeof series === 'string' ? JSON.parse(series) : series;
        destroyChart();
        fitToParent();
        chart = new Chart(canvas.getContext('2d'), {
            type: connector.getState().type || 'line',
            data: toChartData(data),
            options: {
                responsive: true,
                maintainAspectRatio: false,
                animation: false
            }
        });
        // In the response that adds the component the layout may not be measured yet.
        if (!fitToParent()) {
            window.setTimeout(fitToParent, 0);
        }
    };

    connector.resizeFromServer = function () {
        fitToParent();
    };

    connector.onUnregister = function () {
        destroyChart();
    };
};
