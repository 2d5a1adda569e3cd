# Stand-in for the allure-behave package, which the registries reached here don't serve.
