/*
 * Mutable data class of the bot's reply texts and settings, each defaulted so it can be built with
 * no arguments.
 */
package com.example.waresponder

data class BotConfig(
    var welcomeMessage: String = "Olá {name}, seja bem vindo!\n*Escolha uma opção abaixo para prosseguirmos*\n\n*1.* Lista de todos os Aplicativos.\n*2.* Material de divulgação\n*3.* Solicitação de filmes e séries.\n*4.* Como usar o Zen Panel\n*5.* Problemas GERAIS",
    var menuOptions: MutableMap<String, String> = mutableMapOf(
        "1" to "Aqui está a lista de todos os nossos aplicativos:\n[Link ou Lista Aqui]",
        "2" to "Acesse nosso material de divulgação aqui:\n[Link do Drive/Site]",
        "3" to "Para solicitar filmes e séries, preencha este formulário:\n[Link do Form]",
        "4" to "Confira nosso tutorial de como usar o Zen Panel:\n[Link do Vídeo/PDF]",
        "5" to "Descreva seu problema geral abaixo. Um atendente irá responder em breve."
    ),
    var invalidOptionMessage: String = "Opção inválida. Digite um número de 1 a 5, ou 'Menu' para voltar.",
    var apiKey: String = "",
    var trialPlan: String = "starter",
    var humanNumber: String = ""
)
