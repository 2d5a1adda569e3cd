# Stand-in for allure-behave's AllureFormatter, which the registries reached here don't serve.
# behave -f allure_behave.formatter:AllureFormatter -o FOLDER writes one <uuid>-result.json per
# scenario into FOLDER, with its name, its status and a label {"name": "tag", "value": ...} per tag.
# Put the project's stubs/ folder on PYTHONPATH for behave to find it.
import json
import os
import uuid

from behave.formatter.base import Formatter


class AllureFormatter(Formatter):
    name = "allure"
    description = "Allure result files, one per scenario"

    def __init__(self, stream_opener, config):
        super(AllureFormatter, self).__init__(stream_opener, config)
        self.scenarios = []

    def scenario(self, scenario):
        self.scenarios.append(scenario)

    def close(self):
        folder = self.stream_opener.name
        os.makedirs(folder, exist_ok=True)
        for scenario in self.scenarios:
            result = {
                "name": scenario.name,
                "status": scenario.status.name,
                "labels": [{"name": "tag", "value": tag} for tag in scenario.tags],
            }
            with open(os.path.join(folder, "%s-result.json" % uuid.uuid4()), "w") as out:
                json.dump(result, out)
